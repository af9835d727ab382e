/*
 * Stand-in for the Google Drive REST service (Drive API v3), for the real client library that
 * GoogleDriveBackend uses. HTTP on 127.0.0.1 at an ephemeral port; it keeps files and folders in
 * memory and serves the calls the backend makes: files list (q, orderBy modifiedTime desc, fields,
 * pages of two with nextPageToken), create with metadata, create with media (the client's
 * resumable upload), get with alt=media, update (PATCH via X-HTTP-Method-Override) with
 * addParents/removeParents, and delete. Every call must carry the bearer token that the sign-in
 * stand-in's GoogleAuthUtil issues for the account ("token-" + email).
 */
package com.belrebex.framework.drive;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class DriveServer implements AutoCloseable {
	public static final String FOLDER = "application/vnd.google-apps.folder";
	/**
	 * Lists come in pages of two, where the service's default page size is 100. The page token is
	 * simply the offset of the next match, written as a decimal number.
	 */
	private static final int PAGE_SIZE = 2;
	private static final Pattern TOKEN = Pattern.compile("\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|([A-Za-z]+)|([(){}=]))");

	public static final class Item {
		public String id, name, mimeType;
		public List<String> parents = new ArrayList<>();
		public Map<String, String> appProperties = new HashMap<>();
		public byte[] content;
		long modified;
	}

	/** Calls wait on this before they are served; a test sets a closed latch to hold them. */
	public volatile CountDownLatch hold = new CountDownLatch(0);
	/** Calls it matches ("METHOD path {decoded query}") fail with a 500; a test sets it. */
	public volatile Predicate<String> failing = call -> false;
	private final Map<String, Item> items = new LinkedHashMap<>();
	private final Map<String, JsonObject> uploads = new HashMap<>();
	private final HttpServer server;
	private final String bearer;
	private int nextId;

	public DriveServer(String email) throws IOException {
		bearer = "Bearer token-" + email;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String rootUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** The stored items with this name, in the order they were made. */
	public synchronized List<Item> find(String name) {
		List<Item> found = new ArrayList<>();
		for (Item item : items.values()) {
			if (item.name.equals(name)) {
				found.add(item);
			}
		}
		return found;
	}

	public synchronized Item add(String name, String mimeType, List<String> parents, Map<String, String> properties, byte[] content) {
		Item item = new Item();
		// Ids are short counters such as f1 and f2, not the service's long opaque ids. The same
		// counter also stands in for modification times.
		item.id = "f" + (++nextId);
		item.name = name;
		item.mimeType = mimeType != null ? mimeType : "application/octet-stream";
		item.parents.addAll(parents);
		item.appProperties.putAll(properties);
		item.content = content;
		item.modified = nextId;
		items.put(item.id, item);
		return item;
	}

	private void handle(HttpExchange x) throws IOException {
		try {
			hold.await();
			if (!bearer.equals(x.getRequestHeaders().getFirst("Authorization"))) {
				reply(x, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
				return;
			}
			String override = x.getRequestHeaders().getFirst("X-HTTP-Method-Override");
			String method = override != null ? override : x.getRequestMethod();
			Map<String, String> query = new HashMap<>();
			String raw = x.getRequestURI().getRawQuery();
			for (String pair : raw != null ? raw.split("&") : new String[0]) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			InputStream in = x.getRequestBody();
			if ("gzip".equals(x.getRequestHeaders().getFirst("Content-Encoding"))) {
				in = new GZIPInputStream(in);
			}
			byte[] body = in.readAllBytes();
			String path = x.getRequestURI().getPath();
			if (failing.test(method + " " + path + " " + query)) {
				reply(x, 500, "{\"error\":{\"code\":500,\"message\":\"Backend Error\"}}");
				return;
			}
			synchronized (this) {
				if (path.equals("/drive/v3/files") && method.equals("GET")) {
					reply(x, 200, list(query).toString());
				} else if (path.equals("/drive/v3/files") && method.equals("POST")) {
					reply(x, 200, json(create(json(body), null)));
				} else if (path.equals("/upload/drive/v3/files") && "resumable".equals(query.get("uploadType"))) {
					if (method.equals("POST")) {
						String uploadId = "u" + (++nextId);
						uploads.put(uploadId, json(body));
						x.getResponseHeaders().set("Location", rootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
						reply(x, 200, "");
					} else {
						// Any call on the upload URL other than POST completes the upload with the
						// whole body at once. Chunked uploads are not handled here, though the
						// service answers each chunk but the last with 308.
						reply(x, 200, json(create(uploads.remove(query.get("upload_id")), body)));
					}
				} else if (path.startsWith("/drive/v3/files/") && items.containsKey(path.substring(16))) {
					Item item = items.get(path.substring(16));
					if (method.equals("GET") && "media".equals(query.get("alt"))) {
						x.sendResponseHeaders(200, item.content.length);
						x.getResponseBody().write(item.content);
						x.close();
					} else if (method.equals("PATCH")) {
						update(item, json(body), query.get("addParents"), query.get("removeParents"));
						reply(x, 200, json(item));
					} else if (method.equals("DELETE")) {
						delete(item.id);
						x.sendResponseHeaders(204, -1);
						x.close();
					} else {
						reply(x, 405, "");
					}
				} else {
					reply(x, 404, "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
				}
			}
		} catch (IllegalArgumentException e) {
			reply(x, 400, "{\"error\":{\"code\":400,\"message\":\"Invalid Value\"}}");
		} catch (InterruptedException e) {
			reply(x, 503, "");
		}
	}

	private JsonObject list(Map<String, String> query) {
		List<Predicate<Item>> clauses = parse(query.getOrDefault("q", ""));
		List<Item> matches = new ArrayList<>();
		for (Item item : items.values()) {
			if (clauses.stream().allMatch(c -> c.test(item))) {
				matches.add(item);
			}
		}
		if ("modifiedTime desc".equals(query.get("orderBy"))) {
			// Only this one ordering is honoured. Any other orderBy value leaves matches in
			// creation order, where the service would sort by it.
			matches.sort(Comparator.comparingLong((Item i) -> i.modified).reversed());
		}
		String fields = query.getOrDefault("fields", "nextPageToken,files(id,name,mimeType)");
		Matcher fileFields = Pattern.compile("files\\(([^)]*)\\)").matcher(fields);
		String[] wanted = fileFields.find() ? fileFields.group(1).split(",") : new String[] { "id", "name", "mimeType" };
		int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
		JsonArray files = new JsonArray();
		for (Item item : matches.subList(start, Math.min(start + PAGE_SIZE, matches.size()))) {
			JsonObject full = object(item), chosen = new JsonObject();
			for (String field : wanted) {
				if (full.has(field)) {
					chosen.add(field, full.get(field));
				}
			}
			files.add(chosen);
		}
		JsonObject result = new JsonObject();
		if (start + PAGE_SIZE < matches.size() && fields.contains("nextPageToken")) {
			result.addProperty("nextPageToken", Integer.toString(start + PAGE_SIZE));
		}
		result.add("files", files);
		return result;
	}

	// Only the conjunctions of clauses the backend builds: name = '..', mimeType = '..',
	// appProperties has { key='..' and value='..' }, trashed = false, '..' in parents.
	private static List<Predicate<Item>> parse(String q) {
		List<String> t = new ArrayList<>();
		Matcher m = TOKEN.matcher(q);
		while (m.regionStart() < q.length() && m.lookingAt()) {
			t.add(m.group(1) != null ? "'" + m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2) != null ? m.group(2) : m.group(3));
			m.region(m.end(), q.length());
		}
		if (!q.substring(m.regionStart()).isBlank()) {
			throw new IllegalArgumentException(q);
		}
		t.addAll(List.of("", "", "", "", "", "", "", "", "", ""));
		List<Predicate<Item>> clauses = new ArrayList<>();
		for (int i = 0; i < t.size() && !t.get(i).isEmpty(); ) {
			String a = t.get(i), b = t.get(i + 1), c = t.get(i + 2);
			if (a.equals("(") || a.equals(")") || a.equals("and")) {
				i++;
			} else if (a.startsWith("'") && b.equals("in") && c.equals("parents")) {
				clauses.add(item -> item.parents.contains(a.substring(1)));
				i += 3;
			} else if (a.equals("trashed") && b.equals("=") && c.equals("false")) {
				i += 3;
			} else if ((a.equals("name") || a.equals("mimeType")) && b.equals("=") && c.startsWith("'")) {
				clauses.add(item -> c.substring(1).equals(a.equals("name") ? item.name : item.mimeType));
				i += 3;
			} else if (a.equals("appProperties") && String.join(" ", t.subList(i + 1, i + 11)).matches("has \\{ key = '.* and value = '.* }")) {
				String key = t.get(i + 5).substring(1), value = t.get(i + 9).substring(1);
				clauses.add(item -> value.equals(item.appProperties.get(key)));
				i += 11;
			} else {
				// Queries outside the forms listed above, such as those using or, not or contains,
				// get a 400 here, although the service accepts them.
				throw new IllegalArgumentException(q);
			}
		}
		return clauses;
	}

	private Item create(JsonObject meta, byte[] content) {
		List<String> parents = new ArrayList<>();
		if (meta.has("parents")) {
			meta.getAsJsonArray("parents").forEach(p -> parents.add(p.getAsString()));
		}
		Map<String, String> properties = new HashMap<>();
		if (meta.has("appProperties")) {
			meta.getAsJsonObject("appProperties").entrySet().forEach(e -> properties.put(e.getKey(), e.getValue().getAsString()));
		}
		return add(meta.get("name").getAsString(), meta.has("mimeType") ? meta.get("mimeType").getAsString() : null, parents, properties, content);
	}

	private void update(Item item, JsonObject meta, String addParents, String removeParents) {
		if (meta.has("name")) {
			item.name = meta.get("name").getAsString();
		}
		if (meta.has("appProperties")) {
			meta.getAsJsonObject("appProperties").entrySet().forEach(e -> item.appProperties.put(e.getKey(), e.getValue().getAsString()));
		}
		if (removeParents != null) {
			item.parents.removeAll(List.of(removeParents.split(",")));
		}
		if (addParents != null) {
			item.parents.addAll(List.of(addParents.split(",")));
		}
		item.modified = ++nextId;
	}

	// A deleted folder takes along what has no other parent left.
	private void delete(String id) {
		items.remove(id);
		for (Item child : new ArrayList<>(items.values())) {
			if (child.parents.remove(id) && child.parents.isEmpty()) {
				delete(child.id);
			}
		}
	}

	private static JsonObject object(Item item) {
		JsonObject o = new JsonObject();
		o.addProperty("kind", "drive#file");
		o.addProperty("id", item.id);
		o.addProperty("name", item.name);
		o.addProperty("mimeType", item.mimeType);
		JsonArray parents = new JsonArray();
		item.parents.forEach(parents::add);
		o.add("parents", parents);
		JsonObject properties = new JsonObject();
		item.appProperties.forEach(properties::addProperty);
		o.add("appProperties", properties);
		return o;
	}

	private static String json(Item item) {
		JsonObject full = object(item);
		full.remove("parents");
		full.remove("appProperties");
		return full.toString();
	}

	private static JsonObject json(byte[] body) {
		JsonElement parsed = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
		if (!parsed.isJsonObject()) {
			throw new IllegalArgumentException("body");
		}
		return parsed.getAsJsonObject();
	}

	private static void reply(HttpExchange x, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		x.getResponseBody().write(bytes);
		x.close();
	}
}

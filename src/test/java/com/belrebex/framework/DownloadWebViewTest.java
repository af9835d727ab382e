package com.belrebex.framework;

import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;
import android.webkit.WebMessage;
import android.webkit.WebView;
import android.webkit.WebViewProvider;

import com.belrebex.framework.engine.NativeEngine;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 18 and 19: downloadFile with its ETag, and the offscreen web view with its "feral" bridge. */
@RunWith(RobolectricTestRunner.class)
public class DownloadWebViewTest {
	private static void download(FeralGameActivity activity, String url, File to) throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		activity.downloadFile(url, to.getPath());
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
				thread.join(10000);
			}
		}
	}

	@Test
	public void downloadWritesFileAndEtagThenNotModifiedKeepsBoth() throws Exception {
		FeralGameActivity activity = DeviceTest.game().get();
		final List<String> asked = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/news.json", exchange -> {
			String tag = exchange.getRequestHeaders().getFirst("If-None-Match");
			asked.add(String.valueOf(tag));
			if ("\"v1\"".equals(tag)) {
				exchange.sendResponseHeaders(304, -1);
			} else {
				byte[] body = "{\"news\":1}".getBytes();
				exchange.getResponseHeaders().add("ETag", "\"v1\"");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/news.json";
			File news = new File(activity.getFilesDir(), "news.json");
			File etag = new File(news.getPath() + ".etag");
			download(activity, url, news);
			assertEquals("{\"news\":1}", Utilities.Files.readText(news));
			assertEquals("\"v1\"", Utilities.Files.readText(etag));
			download(activity, url, news);
			assertEquals(Arrays.asList("null", "\"v1\""), asked);
			assertEquals("{\"news\":1}", Utilities.Files.readText(news));
			assertEquals("\"v1\"", Utilities.Files.readText(etag));
		} finally {
			server.stop(0);
		}
	}

	/** Stands between the view and its provider: records posted messages, draws once content is ready. */
	private static void hostProvider(WebView view, final List<String> posted) {
		final Object provider = ReflectionHelpers.getField(view, "mProvider");
		ReflectionHelpers.setField(view, "mProvider", Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
			new Class<?>[] { WebViewProvider.class }, (proxy, method, args) -> {
				if (method.getName().equals("postMessageToMainFrame")) {
					posted.add(((WebMessage) args[0]).getData());
				} else if (method.getName().equals("insertVisualStateCallback")) {
					((WebView.VisualStateCallback) args[1]).onComplete((Long) args[0]);
				} else {
					return method.invoke(provider, args);
				}
				return null;
			}));
	}

	private static Object js(Object bridge, String name, String... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		Arrays.fill(types, String.class);
		Method method = bridge.getClass().getMethod(name, types);
		assertTrue(name, method.isAnnotationPresent(JavascriptInterface.class));
		method.setAccessible(true);
		return method.invoke(bridge, (Object[]) args);
	}

	@Test
	public void offscreenViewLoadsPostsResizesCapturesAndBridgesToNative() throws Exception {
		List<String> posted = new ArrayList<>();
		FeralGameActivity activity = DeviceTest.game().get();
		activity.loadOffscreenURL("file:///android_asset/early.html");
		activity.startOffscreenWebView();
		GameTestSupport.idle();
		FeralOffscreenWebView view = ReflectionHelpers.getField(activity, "offscreenWebView");
		assertNull(shadowOf(view).getLastLoadedUrl());
		hostProvider(view, posted);
		activity.loadOffscreenURL("file:///android_asset/menu.html");
		activity.postOffscreenMessage("{\"open\":true}");
		activity.resizeOffscreenWebView(640, 360);
		activity.triggerOffscreenCapture(9);
		GameTestSupport.idle();
		assertEquals("file:///android_asset/menu.html", shadowOf(view).getLastLoadedUrl());
		assertEquals(Arrays.asList("{\"open\":true}"), posted);
		assertEquals(640, view.getLayoutParams().width);
		Object[] capture = NativeEngine.last("onCaptureDraw");
		assertEquals(9, capture[1]);
		assertEquals("640x360", ((Bitmap) capture[0]).getWidth() + "x" + ((Bitmap) capture[0]).getHeight());

		Object bridge = shadowOf(view).getJavascriptInterface("feral");
		assertEquals("success", js(bridge, "log", "ready"));
		assertEquals("success", js(bridge, "registerProperty", "Graphics", "Shadows", "Shadow quality"));
		assertEquals("success", js(bridge, "setPropertyValue", "Graphics", "Shadows", "high"));
		assertEquals("high", js(bridge, "getPropertyValue", "Graphics", "Shadows"));
		assertEquals(Arrays.asList("Graphics", "Shadows", "Shadow quality"), Arrays.asList(NativeEngine.last("nativeRegisterProperty")));
		assertEquals("success", js(bridge, "resetPropertyList"));
		assertNull(js(bridge, "getPropertyValue", "Graphics", "Shadows"));

		activity.destroyOffscreenWebView();
		GameTestSupport.idle();
		assertTrue(shadowOf(view).wasDestroyCalled());
		assertNull(ReflectionHelpers.getField(activity, "offscreenWebView"));
		activity.loadOffscreenURL("file:///android_asset/late.html");
		GameTestSupport.idle();
		assertEquals("file:///android_asset/menu.html", shadowOf(view).getLastLoadedUrl());
	}
}

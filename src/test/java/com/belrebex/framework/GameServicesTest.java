/*
 * Exercises the game's outgoing services through Robolectric: mail intents with zipped attachments
 * shared by content URI, URL and store intents, notification channels, the stored locale, HTTP
 * downloads with ETag caching against a local HttpServer, and the offscreen WebView with its
 * JavaScript bridge. Each test launches through DeviceTest.game and reads back started intents,
 * posted notifications, files or recorded NativeEngine calls. The web view test routes the view's
 * provider through a proxy that records posted messages and completes visual-state callbacks at
 * once.
 */
package com.belrebex.framework;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.JavascriptInterface;
import android.webkit.WebMessage;
import android.webkit.WebView;
import android.webkit.WebViewProvider;

import com.belrebex.framework.engine.NativeEngine;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Email, URLs and the review prompt, notifications, locale, downloads, the offscreen web view. */
@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {
	@Test
	public void emailZipsAttachmentsSharesThemAndGoesOneAtATime() throws Exception {
		ExampleGameActivity activity = DeviceTest.game().get();
		String to = "support@example.com";
		String[] logs = { new File(activity.getFilesDir(), "game.log").getPath() };
		// The log is zipped into the email_attachments cache folder and shared by content URI, so
		// the receiving app needs the read-grant flag checked below.
		Utilities.Files.writeString(new File(logs[0]), "crash");
		activity.doEmailIntent(to, "Help", "It broke", logs, false);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		Intent mail = started.intent;
		shadowOf(activity).clearNextStartedActivities();
		// The mail is started for a result under request code 1003; that result completes the
		// send.
		assertEquals(1003, started.requestCode);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// A mailto selector with the SEND action keeps resolution to mail apps while still
		// allowing an attachment stream.
		assertEquals("mailto:", mail.getSelector().getDataString());
		assertEquals(to + " Help It broke", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + " " + mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.belrebex.framework.FileProvider", zip.getAuthority());
		// The provider's cursor gives the display name, which is the zip's file name inside the
		// cache folder.
		Cursor row = activity.getContentResolver().query(zip, null, null, null, null);
		row.moveToFirst();
		File shared = new File(new File(activity.getCacheDir(), "email_attachments"), row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
		row.close();
		try (ZipFile zipped = new ZipFile(shared)) {
			assertEquals("game.log", zipped.entries().nextElement().getName());
		}

		// A second mail waits until the first one's result arrives.
		activity.doEmailIntent(to, "Again", null, null, false);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Delivering the first mail's result completes one send.
		shadowOf(activity).receiveResult(mail, Activity.RESULT_OK, null);
		assertEquals(1, NativeEngine.calls("nativeSendEmailComplete").size());

		activity.doEmailIntent(to, "Plain", "", null, false);
		Intent plain = shadowOf(activity).getNextStartedActivity();
		// An empty body and no attachments give neither extra, and with no stream there is no read
		// grant.
		assertFalse(plain.hasExtra(Intent.EXTRA_STREAM) || plain.hasExtra(Intent.EXTRA_TEXT));
		assertEquals(0, plain.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shadowOf(activity).receiveResult(plain, Activity.RESULT_CANCELED, null);
		// Only the latest three attachment zips stay in the cache.
		for (int i = 0; i < 3; i++) {
			activity.doEmailIntent(to, "Log " + i, null, logs, false);
			shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
		}
		// Three more zipped mails leave exactly three zips in the cache.
		assertEquals(3, new File(activity.getCacheDir(), "email_attachments").list().length);
		assertEquals(5, NativeEngine.calls("nativeSendEmailComplete").size());
	}

	private static void answerReviewPrompt(FeralGameActivity activity, int button) {
		// Shows the review prompt and taps the button whose view tag is the given number; in the
		// test, tag 2 starts nothing and tag 1 opens the store page for this package.
		activity.onRequestPlaystoreReview();
		GameTestSupport.idle();
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(button).performClick();
		GameTestSupport.idle();
	}

	@Test
	public void urlsOpenOnlyWithAHandlerAndTheReviewPromptOpensTheStore() throws Exception {
		ExampleGameActivity activity = DeviceTest.game().get();
		answerReviewPrompt(activity, 2);
		assertNull(shadowOf(activity).getNextStartedActivity());
		answerReviewPrompt(activity, 1);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.android.vending", store.getPackage());
		assertEquals("https://play.google.com/store/apps/details?id=com.belrebex.framework", store.getDataString());

		// With activity checking on, a URL with no matching handler is refused and nothing starts.
		// Registering an activity with an https VIEW filter makes the same URL open.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertFalse(activity.doViewIntent("https://example.com/news"));
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("https");
		ShadowPackageManager packages = shadowOf(activity.getPackageManager());
		packages.addActivityIfNotPresent(browser);
		packages.addIntentFilterForActivity(browser, web);
		assertTrue(activity.doViewIntent("https://example.com/news"));
		assertEquals("https://example.com/news", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void channelsAreMadeOnCreateAndNotificationsPostToGeneral() throws Exception {
		ExampleGameActivity activity = DeviceTest.game().get();
		NotificationManager manager = activity.getSystemService(NotificationManager.class);
		// Both channels already exist after launch: general at high importance and named after the
		// game, downloads at default importance.
		NotificationChannel general = manager.getNotificationChannel("general");
		assertEquals(NotificationManager.IMPORTANCE_HIGH, general.getImportance());
		assertEquals("Example Game", general.getName());
		assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("downloads").getImportance());

		activity.sendNotification("Ready", "Your game is ready", 7);
		Notification posted = shadowOf(manager).getNotification(7);
		assertEquals("general", posted.getChannelId());
		assertEquals("Ready: Your game is ready", posted.extras.getString(Notification.EXTRA_TITLE) + ": " + posted.extras.getString(Notification.EXTRA_TEXT));
		// The notification cancels itself when tapped, and tapping it opens the game's activity.
		assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(ExampleGameActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void theNextStartUsesTheChosenLocale() throws Exception {
		ExampleGameActivity activity = DeviceTest.game().get();
		// The chosen locale is stored and applied to the configuration of the next activity
		// created.
		activity.setCurrentLocale("pt_BR");
		Activity next = Robolectric.buildActivity(ExampleGameActivity.class).create().get();
		assertEquals(new Locale("pt", "BR"), next.getResources().getConfiguration().getLocales().get(0));
		// The device's own language is left as the device has it.
		activity.setCurrentLocale("en");
		next = Robolectric.buildActivity(ExampleGameActivity.class).create().get();
		// Choosing en gives the default locale, which here is Locale.US.
		assertEquals(Locale.US, next.getResources().getConfiguration().getLocales().get(0));
	}

	private static void download(FeralGameActivity activity, String url, File to) throws Exception {
		// downloadFile works on a new thread. The helper takes a snapshot of the threads before
		// the call and joins each new one with a default Thread- name for up to 10 seconds, so the
		// file and its tag exist when it returns.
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
		// Answers 304 with no body when the stored ETag is sent, otherwise 200 with the body and
		// ETag "v1"; asked records each If-None-Match header, with an absent header recorded as
		// the string null.
		server.createContext("/news.json", exchange -> {
			String tag = exchange.getRequestHeaders().getFirst("If-None-Match");
			asked.add(String.valueOf(tag));
			if ("\"v1\"".equals(tag)) {
				exchange.sendResponseHeaders(304, -1);
			} else {
				byte[] body = "news-1".getBytes();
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
			download(activity, url, news);
			// The body is saved to the target file and the ETag to a sibling .etag file.
			String saved = "news-1 \"v1\"";
			assertEquals(saved, Utilities.Files.readText(news) + " " + Utilities.Files.readText(new File(news + ".etag")));
			download(activity, url, news);
			// The first request carries no tag and the second sends the saved one, so the 304
			// leaves both the file and the tag unchanged.
			assertEquals(Arrays.asList("null", "\"v1\""), asked);
			assertEquals(saved, Utilities.Files.readText(news) + " " + Utilities.Files.readText(new File(news + ".etag")));
		} finally {
			server.stop(0);
		}
	}

	/** Stands between the view and its provider: records posted messages, draws once content is ready. */
	private static void hostProvider(WebView view, final List<String> posted) {
		// The view's real provider is kept, and every call the proxy does not handle is forwarded
		// to it.
		final Object provider = ReflectionHelpers.getField(view, "mProvider");
		ReflectionHelpers.setField(view, "mProvider", Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
			new Class<?>[] { WebViewProvider.class }, (proxy, method, args) -> {
				// Posted messages are recorded instead of sent, and insertVisualStateCallback
				// completes at once with its request id, so a capture does not wait for real
				// rendering.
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
		// Looks up the bridge method that takes one String per argument and requires
		// @JavascriptInterface on it, since only annotated methods are reachable from page
		// scripts; setAccessible allows the call even when the bridge's class is not public.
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
		activity.startOffscreenWebView();
		GameTestSupport.idle();
		FeralOffscreenWebView view = ReflectionHelpers.getField(activity, "offscreenWebView");
		// The provider is swapped before loading, so the message and the capture below pass
		// through the recorder.
		hostProvider(view, posted);
		activity.loadOffscreenURL("file:///android_asset/menu.html");
		activity.postOffscreenMessage("{\"open\":true}");
		activity.resizeOffscreenWebView(640, 360);
		// Capture request 9 reaches native as onCaptureDraw, with a bitmap sized by the 640 by 360
		// resize above.
		activity.triggerOffscreenCapture(9);
		GameTestSupport.idle();
		assertEquals("file:///android_asset/menu.html", shadowOf(view).getLastLoadedUrl());
		assertEquals(Arrays.asList("{\"open\":true}"), posted);
		Object[] capture = NativeEngine.last("onCaptureDraw");
		assertEquals(9, capture[1]);
		assertEquals("640x360", ((Bitmap) capture[0]).getWidth() + "x" + ((Bitmap) capture[0]).getHeight());

		Object bridge = shadowOf(view).getJavascriptInterface("feral");
		// A registered property reaches nativeRegisterProperty with its group, name and label. A
		// value set through the bridge reads back, and after resetPropertyList the same read gives
		// null.
		assertEquals("success", js(bridge, "registerProperty", "Graphics", "Shadows", "Shadow quality"));
		assertEquals("success", js(bridge, "setPropertyValue", "Graphics", "Shadows", "high"));
		assertEquals("high", js(bridge, "getPropertyValue", "Graphics", "Shadows"));
		assertEquals(Arrays.asList("Graphics", "Shadows", "Shadow quality"), Arrays.asList(NativeEngine.last("nativeRegisterProperty")));
		assertEquals("success", js(bridge, "resetPropertyList"));
		assertNull(js(bridge, "getPropertyValue", "Graphics", "Shadows"));

		// After destroy, the field is cleared and a later load is dropped, so the view's last URL
		// is still menu.html.
		activity.destroyOffscreenWebView();
		GameTestSupport.idle();
		assertTrue(shadowOf(view).wasDestroyCalled());
		assertNull(ReflectionHelpers.getField(activity, "offscreenWebView"));
		activity.loadOffscreenURL("file:///android_asset/late.html");
		GameTestSupport.idle();
		assertEquals("file:///android_asset/menu.html", shadowOf(view).getLastLoadedUrl());
	}
}

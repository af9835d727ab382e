package com.belrebex.framework;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.belrebex.framework.engine.NativeEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.Locale;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14 to 17: email, URLs and the review prompt, notifications, the locale override. */
@RunWith(RobolectricTestRunner.class)
public class IntentsTest {
	@Test
	public void emailZipsAttachmentsSharesThemAndGoesOneAtATime() throws Exception {
		ExampleGameActivity activity = DeviceTest.game().get();
		File log = new File(activity.getFilesDir(), "game.log");
		Utilities.Files.writeString(log, "crash");
		activity.doEmailIntent("support@example.com", "Help", "It broke", new String[] { log.getPath() }, false);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		Intent mail = started.intent;
		shadowOf(activity).clearNextStartedActivities();
		assertEquals(1003, started.requestCode);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("mailto:", mail.getSelector().getDataString());
		assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("It broke", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.belrebex.framework.FileProvider", zip.getAuthority());
		Cursor row = activity.getContentResolver().query(zip, null, null, null, null);
		row.moveToFirst();
		File shared = new File(new File(activity.getCacheDir(), "email_attachments"), row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
		row.close();
		try (ZipFile zipped = new ZipFile(shared)) {
			assertEquals("game.log", zipped.entries().nextElement().getName());
		}

		// A second mail waits until the first one's result arrives.
		activity.doEmailIntent("support@example.com", "Again", null, null, false);
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(activity).receiveResult(mail, Activity.RESULT_OK, null);
		assertEquals(1, NativeEngine.calls("nativeSendEmailComplete").size());

		activity.doEmailIntent("support@example.com", "Plain", "", null, false);
		Intent plain = shadowOf(activity).getNextStartedActivity();
		assertFalse(plain.hasExtra(Intent.EXTRA_STREAM) || plain.hasExtra(Intent.EXTRA_TEXT));
		assertEquals(0, plain.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shadowOf(activity).receiveResult(plain, Activity.RESULT_CANCELED, null);
		// Only the latest three attachment zips stay in the cache.
		for (int i = 0; i < 3; i++) {
			activity.doEmailIntent("support@example.com", "Log " + i, null, new String[] { log.getPath() }, false);
			shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
		}
		assertEquals(3, new File(activity.getCacheDir(), "email_attachments").list().length);
		assertEquals(5, NativeEngine.calls("nativeSendEmailComplete").size());
	}

	@Test
	public void urlsOpenOnlyWithAHandlerAndTheReviewPromptOpensTheStore() throws Exception {
		ExampleGameActivity activity = DeviceTest.game().get();
		activity.onRequestPlaystoreReview();
		GameTestSupport.idle();
		Dialog prompt = ShadowDialog.getLatestDialog();
		prompt.getWindow().getDecorView().findViewWithTag(2).performClick();
		GameTestSupport.idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		activity.onRequestPlaystoreReview();
		GameTestSupport.idle();
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(1).performClick();
		GameTestSupport.idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.android.vending", store.getPackage());
		assertEquals("https://play.google.com/store/apps/details?id=com.belrebex.framework", store.getDataString());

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
		NotificationChannel general = manager.getNotificationChannel("general");
		assertEquals(NotificationManager.IMPORTANCE_HIGH, general.getImportance());
		assertEquals("Example Game", general.getName());
		assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("downloads").getImportance());

		activity.sendNotification("Ready", "Your game is ready", 7);
		Notification posted = shadowOf(manager).getNotification(7);
		assertEquals("general", posted.getChannelId());
		assertEquals("Ready", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your game is ready", posted.extras.getString(Notification.EXTRA_TEXT));
		assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(ExampleGameActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void theNextStartUsesTheChosenLocale() throws Exception {
		ExampleGameActivity activity = DeviceTest.game().get();
		activity.setCurrentLocale("pt_BR");
		Activity next = Robolectric.buildActivity(ExampleGameActivity.class).create().get();
		assertEquals(new Locale("pt", "BR"), next.getResources().getConfiguration().getLocales().get(0));
		// The device's own language is left as the device has it, and the app's own too.
		assertEquals(Locale.US, activity.getApplication().getResources().getConfiguration().getLocales().get(0));
		activity.setCurrentLocale("en");
		next = Robolectric.buildActivity(ExampleGameActivity.class).create().get();
		assertEquals(Locale.US, next.getResources().getConfiguration().getLocales().get(0));
	}
}

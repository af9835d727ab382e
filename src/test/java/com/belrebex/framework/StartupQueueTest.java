/*
 * Exercises the startup queue that runs once the licence passes: Google sign-in (request 1001),
 * cloud save sync, the pregame dialog and the final nativeStartupComplete call. Three activity
 * subclasses vary the sync step: SavingGame registers a save folder, QuietGame also reports that
 * sync is not required, and FailingGame throws from that check. SignInTest reuses the static
 * helpers here, each of which runs GameTestSupport.idle after acting, so queued work has run
 * before a test asserts.
 */
package com.belrebex.framework;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrebex.framework.engine.NativeEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The startup queue behind the licence check (sign-in, sync, pre-game, completion). */
@RunWith(RobolectricTestRunner.class)
public class StartupQueueTest {
	/** A game with a save folder registered for cloud saves. */
	public static class SavingGame extends ExampleGameActivity {
		@Override
		protected void onCloudSaveReady(CloudSaveBackup cloudSave) {
			cloudSave.registerSaveFolder("saves", "Saves");
		}
	}

	/** Syncs without the progress dialog. */
	public static class QuietGame extends SavingGame {
		@Override
		protected boolean isCloudSyncRequired() {
			return false;
		}
	}

	/** Its sync-required hook fails, so the sync step throws. */
	public static class FailingGame extends SavingGame {
		@Override
		protected boolean isCloudSyncRequired() {
			throw new IllegalStateException("broken hook");
		}
	}

	/** The engine stand-in's record outlives a test: each test starts and leaves it empty. */
	@Before
	@After
	public void clearEngine() throws Exception {
		NativeEngine.calls.clear();
		GameTestSupport.installCoreData();
	}

	static <T extends FeralGameActivity> ActivityController<T> launch(Class<T> game) {
		// setup() takes the activity through create, start and resume before queued work is idled.
		ActivityController<T> controller = Robolectric.buildActivity(game).setup();
		GameTestSupport.idle();
		return controller;
	}

	/** The player's answer on the Google sign-in screen (request 1001); a null email cancels. */
	static void answerSignIn(Activity activity, String email) {
		// Checks that the request is the Google sign-in intent for 1001. The answer copies that
		// intent and adds the email under "account", which then shows up as the "player-" id
		// native receives.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1001, request.requestCode);
		assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", request.intent.getAction());
		Intent answer = new Intent(request.intent);
		if (email != null) {
			answer.putExtra("account", email);
		}
		// Without an email the result is RESULT_CANCELED, still carrying the copied intent.
		shadowOf(activity).receiveResult(request.intent, email != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
		GameTestSupport.idle();
	}

	static void setPref(Activity activity, String key, boolean value) {
		// commit() writes synchronously, so the value is in place before the next call reads it.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(key, value).commit();
	}

	static DialogFragment pregame(Activity activity) {
		return (DialogFragment) activity.getFragmentManager().findFragmentByTag("pregame_ui");
	}

	static void play(Activity activity) {
		pregame(activity).getDialog().findViewById(R.id.btnPlay).performClick();
		GameTestSupport.idle();
	}

	/** The showing dialog, newest first, holding a view with this text, or null. */
	static View find(String text) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Walks from the newest shown dialog backwards and skips dialogs no longer showing, so an
		// older dialog is searched only if the newer ones lack the text.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			View found = dialogs.get(i).isShowing() ? find(dialogs.get(i).getWindow().getDecorView(), text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static View find(View view, String text) {
		// Matches only a TextView that is shown and whose whole text equals the string; a view
		// that is not a ViewGroup ends the child loop at once.
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void click(String text) {
		// Throws NullPointerException when no showing dialog holds the text.
		find(text).performClick();
		GameTestSupport.idle();
	}

	@Test
	public void startupSignsInShowsPregameAndCompletesOnPlay() {
		ExampleGameActivity activity = GameTestSupport.launch().get();
		GameTestSupport.passLicence(activity);
		// Right after the licence passes, the queue waits on the sign-in screen, so there is no
		// pregame yet.
		assertNull(pregame(activity));

		answerSignIn(activity, "ann@example.com");
		assertArrayEquals(new Object[] { "player-ann@example.com" }, NativeEngine.last("nativeGooglePlayConnected"));
		// No sync dialog remains, and startup does not complete until Play is pressed, which
		// completes it once with 2, false, false, true.
		assertNull(find(activity.getString(R.string.GenericUI_GoogleDriveSynchronising_Body)));
		assertTrue(pregame(activity).getDialog().isShowing());
		assertNull(NativeEngine.last("nativeStartupComplete"));

		play(activity);
		assertEquals(1, NativeEngine.calls("nativeStartupComplete").size());
		assertArrayEquals(new Object[] { 2, false, false, true }, NativeEngine.last("nativeStartupComplete"));
	}

	@Test
	public void signInDisabledAndDriveNotReadyEachStepAdvancesOnceWithOrWithoutSyncDialog() {
		for (Class<? extends SavingGame> game : Arrays.asList(SavingGame.class, QuietGame.class)) {
			// The record is cleared for each game, so the second run's assertions see only its own
			// calls.
			NativeEngine.calls.clear();
			SavingGame activity = launch(game).get();
			setPref(activity, "UseGoogleSignIn", false);
			GameTestSupport.passLicence(activity);

			// With sign-in off, no 1001 request starts and no player is reported; the last
			// completion argument is false here, against true after a signed-in start.
			assertNull(shadowOf(activity).getNextStartedActivityForResult());
			assertNull(NativeEngine.last("nativeGooglePlayConnected"));
			// The sync finishes at once: no dialog is left and the step advanced exactly once.
			assertNull(find(activity.getString(R.string.GenericUI_GoogleDriveSynchronising_Body)));
			assertNotNull(pregame(activity));
			assertNull(NativeEngine.last("nativeStartupComplete"));

			play(activity);
			assertArrayEquals(new Object[] { 2, false, false, false }, NativeEngine.last("nativeStartupComplete"));
		}
	}

	@Test
	public void completionWhileStoppedIsDeferredToOnStart() {
		ActivityController<ExampleGameActivity> controller = GameTestSupport.launch();
		ExampleGameActivity activity = controller.get();
		GameTestSupport.passLicence(activity);
		answerSignIn(activity, "ann@example.com");

		// Pressing Play while the activity is stopped sends nothing; the completion is sent on the
		// next start and not repeated by a later resume, pause, stop and start.
		controller.pause().stop();
		play(activity);
		assertNull(NativeEngine.last("nativeStartupComplete"));

		controller.start();
		GameTestSupport.idle();
		assertArrayEquals(new Object[] { 2, false, false, true }, NativeEngine.last("nativeStartupComplete"));
		controller.resume().pause().stop().start();
		assertEquals(1, NativeEngine.calls("nativeStartupComplete").size());
	}

	@Test
	public void throwingStepReportsMinusOneAndStops() {
		FailingGame activity = launch(FailingGame.class).get();
		// With sign-in off the queue reaches the sync step at once; the throwing hook ends startup
		// with -1 as its first argument, sent once, and no pregame appears.
		setPref(activity, "UseGoogleSignIn", false);
		GameTestSupport.passLicence(activity);

		assertArrayEquals(new Object[] { -1, false, false, false }, NativeEngine.last("nativeStartupComplete"));
		assertEquals(1, NativeEngine.calls("nativeStartupComplete").size());
		assertNull(pregame(activity));
	}
}

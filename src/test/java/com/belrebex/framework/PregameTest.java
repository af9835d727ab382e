/*
 * Takes the game through Google Play sign-in to the pre-game screen, then drives the FeralNet
 * login dialog, login results, retry, auto-play and Play, and checks what reaches native code. The
 * pregame helper answers the sign-in request that the launch started, which moves startup on to
 * the pre-game step, and logIn fills in and confirms the login dialog. The last test builds a
 * PregameFragment by hand with a stub listener and download status to check when preferred
 * auto-play dismisses the screen.
 */
package com.belrebex.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrebex.framework.downloader.DownloadStatus;
import com.belrebex.framework.engine.NativeEngine;
import com.belrebex.framework.fragments.PregameFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pre-game screen, the FeralNet login and the startup step behind them. */
@RunWith(RobolectricTestRunner.class)
public class PregameTest {
	private ActivityController<ExampleGameActivity> controller;
	private ExampleGameActivity activity;

	@Before
	public void startBehindLicence() throws Exception {
		controller = GameTestSupport.launchBehindLicence();
		activity = controller.get();
	}

	/** The player signs in to Google Play, so the startup reaches the pre-game step. */
	private Dialog pregame() {
		// Replying RESULT_OK with an account extra to the sign-in request started at launch is
		// what moves startup on to the pre-game step.
		Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent(signIn).putExtra("account", "player@example.invalid"));
		OverlayTest.settle();
		return ((PregameFragment) activity.getFragmentManager().findFragmentByTag("pregame_ui")).getDialog();
	}

	private void logIn(Dialog screen, String email, String password) {
		screen.findViewById(R.id.btnFeralNetLogin).performClick();
		OverlayTest.settle();
		// The login dialog is taken as the most recent AlertDialog, so this must run right after
		// the login button opens it.
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) login.findViewById(R.id.editEmail)).setText(email);
		((EditText) login.findViewById(R.id.editPassword)).setText(password);
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		OverlayTest.settle();
	}

	static boolean shown(Dialog dialog, int id) {
		return dialog.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void playerLogsInThenPlaysAndStartupCompletes() {
		Dialog screen = pregame();
		assertTrue(screen.isShowing());
		assertEquals(activity.getString(R.string.game_name), ((TextView) screen.findViewById(R.id.labelTitle)).getText().toString());
		// The core data was installed before launch, so the download label already ends with the
		// completed text.
		assertTrue(((TextView) screen.findViewById(R.id.labelProgressBarDownload)).getText().toString().endsWith(activity.getString(R.string.state_completed)));
		assertTrue(shown(screen, R.id.btnPlay));
		assertTrue(shown(screen, R.id.layoutFeralNetButtons));
		assertFalse(shown(screen, R.id.btnFeralNetRetry));
		// Startup must not be reported complete while the pre-game screen is still up.
		assertTrue(NativeEngine.calls("nativeStartupComplete").isEmpty());

		screen.findViewById(R.id.btnFeralNetLogin).performClick();
		OverlayTest.settle();
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		View loginButton = login.getButton(DialogInterface.BUTTON_POSITIVE);
		// The login button stays disabled until both the email and the password are non-empty.
		assertFalse(loginButton.isEnabled());
		((EditText) login.findViewById(R.id.editEmail)).setText("player@example.invalid");
		assertFalse(loginButton.isEnabled());
		((EditText) login.findViewById(R.id.editPassword)).setText("secret");
		assertTrue(loginButton.isEnabled());
		loginButton.performClick();
		OverlayTest.settle();
		assertArrayEquals(new Object[] { "player@example.invalid", "secret" }, NativeEngine.last("nativeFeralNetLogin"));
		assertTrue(shown(screen, R.id.layoutFeralNetProgress));

		// Result 0 counts as success and swaps in the logged-on layout.
		activity.onFeralNetLoginResult(0, null);
		OverlayTest.settle();
		assertTrue(shown(screen, R.id.layoutFeralNetLoggedOn));
		// Auto-play is switched on before Play, so nativeStartupComplete carries true as its
		// second argument, with 2 as its first.
		screen.findViewById(R.id.btnAutoPlay).performClick();
		screen.findViewById(R.id.btnPlay).performClick();
		OverlayTest.settle();
		assertFalse(screen.isShowing());
		assertEquals(2, NativeEngine.last("nativeStartupComplete")[0]);
		assertEquals(true, NativeEngine.last("nativeStartupComplete")[1]);
	}

	@Test
	public void failedLoginAlertsAndRetryWaitsForTheSavedAccount() {
		Dialog screen = pregame();
		screen.findViewById(R.id.btnFeralNetLogin).performClick();
		OverlayTest.settle();
		// Cancelling the login dialog sends nothing to native code and brings the login buttons
		// back.
		SettingsTest.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(NativeEngine.calls("nativeFeralNetLogin").isEmpty());
		assertTrue(shown(screen, R.id.layoutFeralNetButtons));

		logIn(screen, "player@example.invalid", "wrong");
		// Code 3 produces the "Network error" text in the alert and shows the retry button.
		activity.onFeralNetLoginResult(3, "timeout");
		OverlayTest.settle();
		assertTrue(shown(screen, R.id.layoutFeralNetButtons));
		assertTrue(shown(screen, R.id.btnFeralNetRetry));
		assertEquals("FeralNet login failed due to: Network error", OverlayTest.latestAlert(activity).getMessage());

		// Retry shows progress but makes no second nativeFeralNetLogin call, so the count stays at
		// one from the first attempt.
		screen.findViewById(R.id.btnFeralNetRetry).performClick();
		OverlayTest.settle();
		assertTrue(shown(screen, R.id.layoutFeralNetProgress));
		// Code 1 produces "Incorrect user credentials" and hides retry, and the screen stays up.
		activity.onFeralNetLoginResult(1, null);
		OverlayTest.settle();
		assertFalse(shown(screen, R.id.btnFeralNetRetry));
		assertEquals("FeralNet login failed due to: Incorrect user credentials", OverlayTest.latestAlert(activity).getMessage());
		assertEquals(1, NativeEngine.calls("nativeFeralNetLogin").size());
		assertTrue(screen.isShowing());
		assertTrue(NativeEngine.calls("nativeStartupComplete").isEmpty());
	}

	@Test
	public void preferredAutoPlayDismissesOnlyOnceLoggedOnAndDownloaded() {
		// Records every auto-play change the fragment reports, to prove exactly one change happens
		// and only at the end.
		final List<Boolean> autoPlay = new ArrayList<>();
		PregameFragment pregame = new PregameFragment();
		pregame.setListener(new PregameFragment.PregameListener() {
			@Override public void onAutoPlayChanged(boolean isAutoplay) { autoPlay.add(isAutoplay); }
			@Override public String getSavedEmail() { return "player@example.invalid"; }
			@Override public boolean attemptLogin(String email, String password) { return true; }
		});
		DownloadStatus download = new DownloadStatus() {
			@Override public float getProgress() { return 0.4f; }
		};
		// Status is written by reflection, and a progress of 0.4 shows as 40 on the bar; with this
		// status, Play is hidden and a logged-on result leaves the screen open.
		ReflectionHelpers.setField(download, "status", 3);
		pregame.setDownloader(download);
		pregame.setAutoPlayPreferred(true);
		pregame.show(activity.getFragmentManager(), "auto");
		OverlayTest.settle();
		Dialog screen = pregame.getDialog();
		assertFalse(shown(screen, R.id.btnPlay));
		assertEquals(40, ((ProgressBar) screen.findViewById(R.id.progressBarDownload)).getProgress());
		assertTrue(shown(screen, R.id.layoutFeralNetProgress));
		pregame.onNetStatusChanged(0, null);
		OverlayTest.settle();
		assertTrue(screen.isShowing());

		ReflectionHelpers.setField(download, "status", 5);
		// The lifecycle round trip alone reports no auto-play change; only the next logged-on
		// result, now with status 5, dismisses the screen and reports true once.
		controller.pause().stop().restart().start().resume();
		OverlayTest.settle();
		assertTrue(autoPlay.isEmpty());
		pregame.onNetStatusChanged(0, null);
		OverlayTest.settle();
		assertFalse(screen.isShowing());
		assertEquals(Arrays.asList(true), autoPlay);
	}
}

/*
 * Covers Google Play sign-in during and after the startup queue, and the one-time Drive save-sync
 * prompt. The flow is driven through the activity's results for request 1001 (sign-in, answered by
 * StartupQueueTest.answerSignIn) and request 1002 (Drive permission). An account from an earlier
 * run is simulated by writing it to a private preferences file before the licence passes. Native
 * is told of the connected player as "player-" followed by the email. Each test launches its own
 * activity, passes the licence, then checks dialogs, the pregame fragment, the UseDriveSaveSync
 * preference and NativeEngine's recorded calls.
 */
package com.belrebex.framework;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.belrebex.framework.engine.NativeEngine;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import static com.belrebex.framework.StartupQueueTest.click;
import static com.belrebex.framework.StartupQueueTest.find;
import static com.belrebex.framework.StartupQueueTest.pregame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Google Play sign-in, sign-out, the one-time Drive prompt and the Drive permission (1002). */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	@Before
	public void clearEngine() throws Exception {
		// NativeEngine.calls is static and keeps entries between tests, so it is emptied before
		// each one and NativeEngine.last sees only this test's calls.
		NativeEngine.calls.clear();
		GameTestSupport.installCoreData();
	}

	/** An account signed in on an earlier run, with the games scope only. */
	private static void storeAccount(Context context, String email) {
		// Only the games-lite scope is stored, so the Drive scope is missing until a 1002 request
		// is granted.
		context.getSharedPreferences("gms_signin_standin", Context.MODE_PRIVATE).edit().putString("email", email)
			.putStringSet("scopes", Collections.singleton(Games.SCOPE_GAMES_LITE.getScopeUri())).commit();
	}

	/** Arms the prompt as the engine's onStartupDialog(autoPlayDefault = true) does (the stand-in passes false). */
	private static void armDrivePrompt(FeralGameActivity activity) {
		ReflectionHelpers.setField(activity, "driveSyncPrompt", true);
	}

	/** Answers the Drive permission screen (request 1002). */
	private static void answerDrivePermission(Activity activity, int resultCode) {
		// Fails unless the next request started for a result is 1002; the answer is sent with no
		// data intent.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1002, request.requestCode);
		shadowOf(activity).receiveResult(request.intent, resultCode, null);
		GameTestSupport.idle();
	}

	private static boolean driveSync(Activity activity) {
		// An unset preference counts as enabled.
		return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("UseDriveSaveSync", true);
	}

	@Test
	public void silentSignInWithStoredAccountReportsPlayerIdAndStartupGoesOn() {
		ExampleGameActivity activity = GameTestSupport.launch().get();
		// With the account stored before the licence passes, startup signs in without starting any
		// sign-in screen, and the pregame still follows.
		storeAccount(activity, "ann@example.com");
		GameTestSupport.passLicence(activity);

		assertArrayEquals(new Object[] { "player-ann@example.com" }, NativeEngine.last("nativeGooglePlayConnected"));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertNotNull(pregame(activity));
	}

	@Test
	public void cancelledSignInShowsFailureDialogAndStartupGoesOn() {
		ExampleGameActivity activity = GameTestSupport.launch().get();
		GameTestSupport.passLicence(activity);
		// A null email answers request 1001 with RESULT_CANCELED: no player is reported, a failure
		// dialog with a Continue button appears, and the pregame is still shown.
		StartupQueueTest.answerSignIn(activity, null);

		assertNull(NativeEngine.last("nativeGooglePlayConnected"));
		assertNotNull(find(activity.getString(R.string.GenericUI_GooglePlayAccountSignInFailure_Body)));
		assertNotNull(find(activity.getString(R.string.GenericUI_Continue)));
		assertNotNull(pregame(activity));
	}

	@Test
	public void checkSignInSignsOutWhenDisabledAndSignsInWhenEnabled() {
		ExampleGameActivity activity = GameTestSupport.launch().get();
		storeAccount(activity, "ann@example.com");
		GameTestSupport.passLicence(activity);

		// Turning UseGoogleSignIn off and calling onCheckGoogleSignIn signs the stored account
		// out; turning it back on starts a new 1001 request, answered here with another email.
		StartupQueueTest.setPref(activity, "UseGoogleSignIn", false);
		activity.onCheckGoogleSignIn();
		GameTestSupport.idle();
		assertNull(GoogleSignIn.getLastSignedInAccount(activity));

		StartupQueueTest.setPref(activity, "UseGoogleSignIn", true);
		activity.onCheckGoogleSignIn();
		GameTestSupport.idle();
		StartupQueueTest.answerSignIn(activity, "bob@example.com");
		assertArrayEquals(new Object[] { "player-bob@example.com" }, NativeEngine.last("nativeGooglePlayConnected"));
	}

	@Test
	public void drivePromptWaitsForNetworkThenNoTurnsDriveSyncOffOnce() {
		StartupQueueTest.SavingGame activity = StartupQueueTest.launch(StartupQueueTest.SavingGame.class).get();
		storeAccount(activity, "ann@example.com");
		armDrivePrompt(activity);
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
		// The online NetworkInfo is kept before being cleared so it can be restored later in the
		// test.
		NetworkInfo online = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		network.setActiveNetworkInfo(null);
		GameTestSupport.passLicence(activity);

		// Offline: no prompt, and the startup does not wait for it.
		String prompt = activity.getString(R.string.GenericUI_GoogleDrivePermissionRequest_Body);
		assertNull(find(prompt));
		assertNotNull(pregame(activity));

		// Back online, a sign-in check shows the prompt. No turns UseDriveSaveSync off without any
		// permission request, and once the preference is back on, another check no longer shows
		// the prompt.
		network.setActiveNetworkInfo(online);
		activity.onCheckGoogleSignIn();
		GameTestSupport.idle();
		assertNotNull(find(prompt));
		click(activity.getString(R.string.GenericUI_No));
		assertFalse(driveSync(activity));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		StartupQueueTest.setPref(activity, "UseDriveSaveSync", true);
		activity.onCheckGoogleSignIn();
		GameTestSupport.idle();
		assertNull(find(prompt));
	}

	@Test
	public void drivePromptYesAsksForDrivePermissionWhoseRefusalTurnsDriveOff() {
		StartupQueueTest.SavingGame activity = StartupQueueTest.launch(StartupQueueTest.SavingGame.class).get();
		storeAccount(activity, "ann@example.com");
		armDrivePrompt(activity);
		GameTestSupport.passLicence(activity);

		// Yes holds back the pregame until request 1002 is answered. A cancel turns Drive sync
		// off, reports false through nativeSetGoogleDriveEnabled and lets startup go on.
		click(activity.getString(R.string.GenericUI_Yes));
		assertNull(pregame(activity));
		answerDrivePermission(activity, Activity.RESULT_CANCELED);
		assertFalse(driveSync(activity));
		assertArrayEquals(new Object[] { false }, NativeEngine.last("nativeSetGoogleDriveEnabled"));
		assertNotNull(pregame(activity));

		// Drive off: nothing to ask. Back on: the Drive scope is asked for once and granted.
		activity.onCheckGoogleDrivePermissions();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// With sync on again, the Drive scope is requested. Granting it adds the scope to the
		// account without a further nativeSetGoogleDriveEnabled call, so the count stays at one,
		// and a later check with the scope held requests nothing.
		StartupQueueTest.setPref(activity, "UseDriveSaveSync", true);
		activity.onCheckGoogleDrivePermissions();
		answerDrivePermission(activity, Activity.RESULT_OK);
		assertTrue(GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(activity), Drive.SCOPE_FILE));
		assertTrue(driveSync(activity));
		assertEquals(1, NativeEngine.calls("nativeSetGoogleDriveEnabled").size());
		activity.onCheckGoogleDrivePermissions();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}

/*
 * Drives the launch-time data check using files placed in the app's OBB folder. Main and patch
 * archives named by version code and package count as verified data, as does a readable core
 * archive. A missing or unreadable archive brings up an access prompt. Grant Access leads to a
 * runtime permission request, answered here by answerPermission, or to the app settings screen
 * after an earlier refusal. Both then lead on to the expansion download, which here ends in a
 * no-internet dialog offering a retry.
 */
package com.belrebex.framework;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static com.belrebex.framework.StartupQueueTest.click;
import static com.belrebex.framework.StartupQueueTest.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The data files (core, main+patch), the access dialogs and the expansion download. */
@RunWith(RobolectricTestRunner.class)
public class DataFilesTest {
	/** The OBB folder outlives a test, so each test starts and leaves it empty. */
	@Before
	@After
	public void emptyObbDir() {
		for (File file : GameTestSupport.obbDir().listFiles()) {
			file.delete();
		}
	}

	private static File obb(String name) throws Exception {
		// An empty file is enough for the check to pass, as these tests show.
		File file = new File(GameTestSupport.obbDir(), name);
		file.createNewFile();
		return file;
	}

	private static String versioned(String kind) {
		// Gives names such as main.1.<package>.obb, with the version code 1 that DeviceTest also
		// asserts.
		return kind + ".1." + RuntimeEnvironment.getApplication().getPackageName() + ".obb";
	}

	/** Android's answer to the runtime permission request the game made. */
	private static void answerPermission(FeralGameActivity activity, int requestCode, String permission, boolean granted) {
		// Checks that the game asked for exactly this one permission under this request code. The
		// grant is made in the application before the result is delivered, so a later check of the
		// permission agrees with the answer.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(requestCode, request.requestCode);
		assertArrayEquals(new String[] { permission }, request.requestedPermissions);
		if (granted) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
		}
		activity.onRequestPermissionsResult(requestCode, request.requestedPermissions,
			new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
		GameTestSupport.idle();
	}

	@Test
	public void mainAndPatchNamedByVersionCodeAreTheDataFiles() throws Exception {
		obb(versioned("main"));
		obb(versioned("patch"));
		ExampleGameActivity activity = GameTestSupport.launch().get();

		assertTrue(activity.isDataFilesVerified());
		assertNull(find(activity.getString(R.string.GenericUI_GrantAccess)));
	}

	@Test
	public void mainAloneNamedByVersionCodeIsTheDataFile() throws Exception {
		obb(versioned("main"));
		assertTrue(GameTestSupport.launch().get().isDataFilesVerified());
	}

	@Test
	public void missingDataAsksForAccessThenRefusedDownloadLicenceOffersRetry() throws Exception {
		// Only patch is present, so the main archive is missing and the access prompt appears.
		obb(versioned("patch"));
		ExampleGameActivity activity = GameTestSupport.launch().get();
		assertFalse(activity.isDataFilesVerified());
		assertNotNull(find(activity.getLocalizedString(R.string.GenericUI_GameRequiresUserDataAccess)));

		click(activity.getString(R.string.GenericUI_GrantAccess));
		// Write access goes through request 2; once granted, the game moves on to the download,
		// which shows a no-internet dialog.
		answerPermission(activity, 2, Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(retry.isShowing());
		assertEquals(activity.getString(R.string.RemoteResources_NoInternetConnection), shadowOf(retry).getTitle().toString());

		// Continue retries: a new dialog replaces the old one and the data stay unverified.
		click(activity.getString(R.string.GenericUI_Continue));
		assertNotSame(retry, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(activity.isDataFilesVerified());
	}

	@Test
	public void refusedWritePermissionAsksAgainThenOpensSettings() throws Exception {
		ExampleGameActivity activity = GameTestSupport.launch().get();
		String grant = activity.getString(R.string.GenericUI_GrantAccess);
		click(grant);
		answerPermission(activity, 2, Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
		assertNotNull(find(activity.getLocalizedString(R.string.GenericUI_GameRequiresUserDataAccess)));

		// Asked before and no rationale: the app's settings screen, answered under request 2.
		click(grant);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(2, settings.requestCode);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Even with result code 0, the now-granted permission leads on to the download and its
		// no-internet dialog.
		shadowOf(activity).receiveResult(settings.intent, 0, null);
		GameTestSupport.idle();
		assertEquals(activity.getString(R.string.RemoteResources_NoInternetConnection),
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void unreadableDataAsksForReadPermission() throws Exception {
		File core = new File(GameTestSupport.obbDir(), "example_core.obb");
		// A symbolic link to a file that does not exist, so the core archive's name is present but
		// cannot be read. The prompt that follows asks for read permission under request 1.
		Files.createSymbolicLink(core.toPath(), new File(core.getParentFile(), "gone").toPath());
		ExampleGameActivity activity = GameTestSupport.launch().get();
		String body = activity.getLocalizedString(R.string.GenericUI_RequestAndroidDataReadPermission_Body);
		assertNotNull(find(body));

		click(activity.getString(R.string.GenericUI_GrantAccess));
		answerPermission(activity, 1, Manifest.permission.READ_EXTERNAL_STORAGE, true);
		// Granting read access does not help a broken file, so the prompt stays.
		assertNotNull(find(body));
		assertFalse(activity.isDataFilesVerified());

		// Replacing the link with a real empty file lets the next Grant Access click verify the
		// data and close the prompt.
		core.delete();
		core.createNewFile();
		click(activity.getString(R.string.GenericUI_GrantAccess));
		assertTrue(activity.isDataFilesVerified());
		assertNull(find(body));
	}

	@Test
	public void checkDownloadsReportsDataOnceItArrivesWithoutDialogs() throws Exception {
		ExampleGameActivity activity = GameTestSupport.launch().get();
		FeralGooglePlayServices play = activity.getGooglePlay();
		int dialogs = ShadowDialog.getShownDialogs().size();

		// With no data present, checkDownloads shows no new dialog. Once example_core.obb exists,
		// a second call sees it at once and marks the data verified.
		play.checkDownloads();
		GameTestSupport.idle();
		assertFalse(play.isObbAvailable());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		obb("example_core.obb");
		play.checkDownloads();
		assertTrue(play.isObbAvailable());
		assertTrue(activity.isDataFilesVerified());
	}
}

/*
 * Runs the game's cloud-save backup against a local Drive server whose root URL goes into the
 * app's manifest metadata, with a signed-in account kept in shared preferences. Most tests follow
 * the same path. backUpFromFirstDevice uploads saves from a first launch. The test then edits the
 * server's items directly to plant duplicates, failures or foreign zips. wipeDevice deletes the
 * local saves and the Drive cache folder, and startAndPlay starts the game again: it passes the
 * licence, answers the Sync/Keep prompt if asked, and presses Play. waitFor keeps the main looper
 * running until the server or the disk reaches the expected state.
 */
package com.belrebex.framework;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;

import com.belrebex.framework.cloud.DriveBackend;
import com.belrebex.framework.drive.DriveServer;
import com.belrebex.framework.engine.NativeEngine;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cloud saves against the Drive stand-in server, and the Drive sync step of the startup. */
@RunWith(RobolectricTestRunner.class)
public class CloudSaveTest {
	/**
	 * The account the server is built for and the one written to the sign-in preferences; the
	 * legacy test also uses it as the name of its store subfolder.
	 */
	static final String EMAIL = "player@example.com";
	private DriveServer server;
	/**
	 * The Robolectric application; every local save path and cache path used below hangs off its
	 * files directories.
	 */
	private Context app = RuntimeEnvironment.getApplication();

	/** The game registers a save folder and a file backup, as a game's activity does. */
	public static class SaveGame extends ExampleGameActivity {
		/**
		 * Registering here decides what each sync and backup covers: files in the saves folder
		 * each become a remote file inside a Saves folder, and the settings folder becomes one
		 * settings.zip, as the first test's layout checks confirm.
		 */
		@Override
		protected void onCloudSaveReady(CloudSaveBackup cloudSave) {
			cloudSave.registerSaveFolder("saves", "Saves");
			cloudSave.registerFileBackup("settings", "settings", null);
		}
	}

	/**
	 * Runs before each test builds any activity, so the game finds the server URL and a signed-in
	 * account with both the games and Drive file scopes when it starts.
	 */
	@Before
	public void setUp() throws Exception {
		GameTestSupport.installCoreData();
		server = new DriveServer(EMAIL);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.putString("com.belrebex.framework.DRIVE_ROOT_URL", server.rootUrl());
		// commit writes synchronously, so the account is stored before any activity is built.
		app.getSharedPreferences("gms_signin_standin", 0).edit().putString("email", EMAIL)
				.putStringSet("scopes", Set.of(Games.SCOPE_GAMES_LITE.getScopeUri(), Drive.SCOPE_FILE.getScopeUri())).commit();
	}

	@After
	public void tearDown() {
		server.close();
	}

	@Test
	public void backupOnSaveStateUploadsAndFreshDeviceStartupSyncRestores() throws Exception {
		// The remote layout must be a package-named folder under Drive's root. Saves sits beneath
		// it and holds slot1, which is tagged SAVE_TYPE Saves. settings.zip sits directly under
		// the package folder, and each file's ETAG property equals the .etag file written beside
		// the local copy.
		backUpFromFirstDevice("level 3", null);
		DriveServer.Item slot = server.find("slot1").get(0), settings = server.find("settings.zip").get(0);
		DriveServer.Item root = server.find(app.getPackageName()).get(0), saves = server.find("Saves").get(0);
		assertEquals(List.of("root"), root.parents);
		assertEquals(List.of(root.id), saves.parents);
		assertEquals(List.of(saves.id), slot.parents);
		assertEquals(List.of(root.id), settings.parents);
		assertEquals("Saves", slot.appProperties.get("SAVE_TYPE"));
		assertEquals(read(local("saves/slot1.etag")), slot.appProperties.get("ETAG"));
		assertEquals(read(local("settings.etag")), settings.appProperties.get("ETAG"));

		// With both the saves and the Drive cache gone, only the startup sync can bring the save
		// and the settings file back.
		wipeDevice();
		startAndPlay(null);
		assertEquals("level 3", read(local("saves/slot1")));
		assertEquals("volume=7", read(local("settings/options.cfg")));
	}

	@Test
	public void startupSyncMergesDuplicateFoldersAndDeletesDuplicateFiles() throws Exception {
		backUpFromFirstDevice("level 3", "level 5");
		// Another device left a second Saves folder holding slot2, and second copies of slot1 and settings.zip.
		DriveServer.Item saves = server.find("Saves").get(0), slot1 = server.find("slot1").get(0), settings = server.find("settings.zip").get(0);
		DriveServer.Item otherSaves = server.add("Saves", DriveServer.FOLDER, saves.parents, Map.of(), null);
		server.find("slot2").get(0).parents = new ArrayList<>(List.of(otherSaves.id));
		server.add("slot1", null, slot1.parents, slot1.appProperties, slot1.content);
		server.add("settings.zip", null, settings.parents, settings.appProperties, settings.content);

		wipeDevice();
		startAndPlay(null);
		// The merge runs in the background, so this waits until one Saves folder and one copy of
		// each file remain. Both slots must then sit in the surviving folder and still restore.
		waitFor(() -> server.find("Saves").size() == 1 && server.find("slot1").size() == 1 && server.find("settings.zip").size() == 1);
		String savesId = server.find("Saves").get(0).id;
		assertEquals(List.of(savesId), server.find("slot1").get(0).parents);
		assertEquals(List.of(savesId), server.find("slot2").get(0).parents);
		assertEquals("level 3", read(local("saves/slot1")));
		assertEquals("level 5", read(local("saves/slot2")));
		assertEquals("volume=7", read(local("settings/options.cfg")));
	}

	@Test
	public void aDuplicateFolderWhoseListingFailsIsKeptWithItsSave() throws Exception {
		// true makes listing the original Saves folder fail; the next test makes moving slot1 fail
		// instead.
		syncWithDuplicateFailing(true);
	}

	@Test
	public void aDuplicateFolderWhoseMoveFailsIsKeptWithItsSave() throws Exception {
		syncWithDuplicateFailing(false);
	}

	@Test
	public void aNewDocumentUploadedTwiceLeavesOneRemoteFile() throws Exception {
		// Backend version 2 over a freshly launched game. ensureExists completes asynchronously,
		// so waitFor polls isValid before any document is created in the folder.
		DriveBackend backend = DriveBackend.create(2, GameTestSupport.launch().get());
		assertTrue(backend.isReady());
		DriveBackend.Folder folder = backend.createFolder(null, "Saves");
		folder.ensureExists();
		waitFor(folder::isValid);
		File zip = new File(app.getFilesDir(), "slot1.zip");
		write(zip, "level 3");
		// The source hands out the zip written above through getFile; writeTo writes nothing.
		DriveBackend.FileSource source = new DriveBackend.FileSource() {
			public File getFile() {
				return zip;
			}

			public void writeTo(OutputStream out) { }
		};
		DriveBackend.Document document = backend.createDocument(folder, "slot1", "etag", "Saves");
		// Both uploads are queued back to back before either finishes; the test passes only if
		// they leave a single remote slot1 between them.
		document.upload(source);
		document.upload(source);
		// The listing runs after both uploads, on the same single worker.
		boolean[] listed = new boolean[1];
		folder.findFiles("Saves", "slot1").addOnCompleteListener(task -> listed[0] = true);
		waitFor(() -> listed[0]);
		assertEquals(1, server.find("slot1").size());
	}

	@Test
	public void localSaveDifferingFromItsBackupAsksAndKeepKeepsItWhileSyncTakesTheBackup() throws Exception {
		backUpFromFirstDevice("level 3", null);
		wipeDevice();
		write(local("saves/slot1"), "level 1");
		// Keep leaves the differing local save in place while the settings still restore. The next
		// launch asks again, and Sync replaces the save with the backed-up level 3.
		startAndPlay(R.string.GenericUI_iCloudFileDeletion_KeepButton);
		assertEquals("level 1", read(local("saves/slot1")));
		assertEquals("volume=7", read(local("settings/options.cfg")));

		startAndPlay(R.string.GenericUI_GoogleDriveFileDeletion_SyncButton);
		assertEquals("level 3", read(local("saves/slot1")));
	}

	@Test
	public void backupZipWithoutCommentIsDiscardedAndTheLocalSaveKept() throws Exception {
		backUpFromFirstDevice("level 3", null);
		// Another client replaced slot1's backup with a zip that carries no comment.
		DriveServer.Item slot = server.find("slot1").get(0);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The zip is written with no archive comment, and the ETAG property is removed, so the
		// sync has nothing to match the download against and must discard it.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("slot1"));
			zip.write("level 9".getBytes(StandardCharsets.UTF_8));
		}
		slot.content = bytes.toByteArray();
		slot.appProperties.remove("ETAG");
		wipeDevice();
		write(local("saves/slot1"), "level 1");

		startAndPlay(null);
		assertEquals("level 1", read(local("saves/slot1")));
		// The download is not left behind in the Drive cache folder either.
		assertFalse(new File(app.getFilesDir(), "feral_drive/Saves/slot1.zip").exists());
	}

	@Test
	public void cancelEndsTheSyncAndTheStartupGoesOn() throws Exception {
		backUpFromFirstDevice("level 3", null);
		wipeDevice();
		// Counted before launch so play can tell this startup's completion from earlier ones.
		int completed = NativeEngine.calls("nativeStartupComplete").size();
		// While the latch is held, the server's replies wait. That keeps the sync, and its Cancel
		// button, alive long enough to be clicked.
		server.hold = new CountDownLatch(1);
		SaveGame game = Robolectric.buildActivity(SaveGame.class).setup().get();
		GameTestSupport.passLicence(game);
		waitFor(() -> StartupQueueTest.find(game.getString(R.string.GenericUI_Cancel)) != null);
		StartupQueueTest.find(game.getString(R.string.GenericUI_Cancel)).performClick();
		GameTestSupport.idle();
		// After Cancel, the pregame screen appears even though the sync pass has not finished.
		assertNotNull(game.getFragmentManager().findFragmentByTag("pregame_ui"));
		server.hold.countDown();
		play(game, completed);

		// The pass still fetches the backups it had asked for, but restores nothing.
		File zip = new File(app.getFilesDir(), "feral_drive/Saves/slot1.zip");
		// Waits until the cached zip is as long as the remote content, then idles twenty more
		// rounds so that any late restore would have landed before the save is checked to be
		// absent.
		waitFor(() -> zip.length() == server.find("slot1").get(0).content.length);
		for (int i = 0; i < 20; i++) {
			GameTestSupport.idle();
			Thread.sleep(10);
		}
		assertFalse(local("saves/slot1").exists());
		// Exactly one new startup completion, so cancelling neither skips nor repeats it.
		assertEquals(completed + 1, NativeEngine.calls("nativeStartupComplete").size());
	}

	@Test
	public void legacyBackendBacksUpAndRestoresThroughCloudSaveBackup() throws Exception {
		ExampleGameActivity game = GameTestSupport.launch().get();
		GameTestSupport.passLicence(game);
		write(local("saves/slot1"), "level 3");
		write(local("settings/options.cfg"), "volume=7");
		// backupAll runs after the first sync has finished. The legacy store keeps each item as a
		// folder holding a content file, so two such folders mean slot1 and the settings have both
		// been uploaded.
		syncLegacy(game).backupAll();
		File store = new File(app.getFilesDir(), "gms_drive_standin/" + EMAIL);
		waitFor(() -> Arrays.stream(store.listFiles()).filter(f -> new File(f, "content").exists()).count() == 2);

		wipeDevice();
		// A new backup object is built and synced on the wiped device; its sync alone restores
		// both files from the legacy store.
		syncLegacy(game);
		assertEquals("level 3", read(local("saves/slot1")));
		assertEquals("volume=7", read(local("settings/options.cfg")));
	}

	// --- helpers ---

	/** Startup sync on an empty drive, then the game saves and Android saves the activity's state. */
	private void backUpFromFirstDevice(String slot1, String slot2) throws Exception {
		// The first launch syncs against an empty drive before any save exists. Saving instance
		// state afterwards is what makes the upload happen, as the wait on the server confirms.
		ActivityController<SaveGame> first = startAndPlay(null);
		write(local("saves/slot1"), slot1);
		if (slot2 != null) {
			write(local("saves/slot2"), slot2);
		}
		write(local("settings/options.cfg"), "volume=7");
		first.saveInstanceState(new Bundle());
		waitFor(() -> server.find("slot1").size() == 1 && server.find("settings.zip").size() == 1 && (slot2 == null || server.find("slot2").size() == 1));
	}

	/** A newer empty Saves folder is kept; listing the older one, or moving slot1 out of it, fails. */
	private void syncWithDuplicateFailing(boolean listing) throws Exception {
		backUpFromFirstDevice("level 3", null);
		DriveServer.Item saves = server.find("Saves").get(0), slot1 = server.find("slot1").get(0);
		// The newer Saves folder is empty, so its only way to gain slot1 is a move out of the old
		// folder, which is made to fail.
		server.add("Saves", DriveServer.FOLDER, saves.parents, Map.of(), null);
		// failing matches request descriptions: either the children query naming the old folder as
		// parent, or a PATCH of slot1, which is how the move is sent.
		server.failing = call -> listing ? call.contains("'" + saves.id + "' in parents") : call.startsWith("PATCH /drive/v3/files/" + slot1.id + " ");
		wipeDevice();
		startAndPlay(null);
		// Both folders survive and slot1 stays in the old one, so a failed step never loses the
		// only copy.
		assertEquals(2, server.find("Saves").size());
		assertEquals(1, server.find("slot1").size());
		assertEquals(List.of(saves.id), server.find("slot1").get(0).parents);
	}

	/** A CloudSaveBackup over the legacy Drive API (backend version 0), synced. */
	private static CloudSaveBackup syncLegacy(FeralGameActivity game) {
		// Set by the completion callback once syncAll is done; waiting on it means the caller sees
		// the restored files.
		boolean[] finished = new boolean[1];
		CloudSaveBackup backup = new CloudSaveBackup(game, () -> finished[0] = true, 0);
		backup.registerSaveFolder("saves", "Saves");
		backup.registerFileBackup("settings", "settings", null);
		backup.syncAll();
		waitFor(() -> finished[0]);
		return backup;
	}

	/** Launches the game behind the licence, answers the Sync/Keep question if given, and plays. */
	private ActivityController<SaveGame> startAndPlay(Integer answer) {
		// setup takes the activity through create, start and resume; idling lets startup work
		// settle before the completion count is taken.
		ActivityController<SaveGame> controller = Robolectric.buildActivity(SaveGame.class).setup();
		GameTestSupport.idle();
		int completed = NativeEngine.calls("nativeStartupComplete").size();
		GameTestSupport.passLicence(controller.get());
		if (answer != null) {
			String label = controller.get().getString(answer);
			waitFor(() -> StartupQueueTest.find(label) != null);
			StartupQueueTest.find(label).performClick();
		}
		play(controller.get(), completed);
		return controller;
	}

	private static void play(FeralGameActivity game, int completed) {
		// The pregame dialog is found by its fragment tag. After Play is pressed, a new
		// nativeStartupComplete call is awaited and its first argument must be 2 before
		// OverlayTest.settle runs.
		waitFor(() -> game.getFragmentManager().findFragmentByTag("pregame_ui") != null);
		DialogFragment pregame = (DialogFragment) game.getFragmentManager().findFragmentByTag("pregame_ui");
		pregame.getDialog().findViewById(R.id.btnPlay).performClick();
		waitFor(() -> NativeEngine.calls("nativeStartupComplete").size() > completed);
		assertEquals(2, NativeEngine.last("nativeStartupComplete")[0]);
		OverlayTest.settle();
	}

	private File local(String path) {
		// Every save path is taken relative to feral_app_support in the external files directory,
		// the same folder wipeDevice removes.
		return new File(app.getExternalFilesDir(null), "feral_app_support/" + path);
	}

	private void wipeDevice() {
		// Removing both the saves and the feral_drive cache makes the next launch act like a fresh
		// device; the server's items stay as they are.
		Utilities.Files.deleteRecursively(new File(app.getExternalFilesDir(null), "feral_app_support"));
		Utilities.Files.deleteRecursively(new File(app.getFilesDir(), "feral_drive"));
	}

	private static void write(File file, String text) throws Exception {
		// Parent folders are created first so nested paths such as saves/slot1 can be written on a
		// wiped device.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static void waitFor(BooleanSupplier condition) {
		// Polls every 10 ms for up to 30 seconds and idles the main looper between checks so
		// posted callbacks run. A timeout fails the test, and an interrupt becomes an
		// AssertionError.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			GameTestSupport.idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}

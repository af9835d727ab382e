package com.belrebex.framework;

import android.os.Looper;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/** Starts the example game as a device that installed it would, for the tests. */
public final class GameTestSupport {
	private GameTestSupport() { }

	/** The device's OBB folder for the game, made on a device with external storage. */
	public static File obbDir() {
		ShadowEnvironment.addExternalDir("sdcard");
		File dir = RuntimeEnvironment.getApplication().getObbDir();
		dir.mkdirs();
		return dir;
	}

	/** Puts the game's core data file in the OBB folder, as an installed game has it. */
	public static void installCoreData() throws IOException {
		new File(obbDir(), "example_core.obb").createNewFile();
	}

	/** Creates, starts and resumes the example game; the engine stand-in then asks for startup. */
	public static ActivityController<ExampleGameActivity> launch() {
		ActivityController<ExampleGameActivity> controller = Robolectric.buildActivity(ExampleGameActivity.class).setup();
		idle();
		return controller;
	}

	/** Installs the core data, launches the game and begins behind the licence check. */
	public static ActivityController<ExampleGameActivity> launchBehindLicence() throws IOException {
		installCoreData();
		ActivityController<ExampleGameActivity> controller = launch();
		passLicence(controller.get());
		return controller;
	}

	/**
	 * Tests begin behind the licence check, which refuses every start: this hands the activity the
	 * answer that a licensed copy gets from the licence server, from test code only.
	 */
	public static void passLicence(FeralGameActivity activity) {
		LicenseCheckerCallback handler = ReflectionHelpers.getField(activity, "licenseHandler");
		handler.allow(Policy.LICENSED);
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}

/*
 * Checks the game's device queries and the events it forwards to the native engine. Each test sets
 * state through Robolectric shadows, then reads back the returned values or the recorded
 * NativeEngine calls. game launches past the licence and clears started activities, so later
 * intent checks see only their own. calls joins every recorded argument list of one native method
 * into a string, so each test compares the whole series of reports after whatever was already
 * recorded.
 */
package com.belrebex.framework;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.InputDevice;
import android.view.View;

import com.belrebex.framework.engine.NativeEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device queries, controllers, audio outputs, system UI and dialog focus. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	static ActivityController<ExampleGameActivity> game() throws Exception {
		ActivityController<ExampleGameActivity> controller = GameTestSupport.launchBehindLicence();
		shadowOf(controller.get()).clearNextStartedActivities();
		return controller;
	}

	/**
	 * A sticky battery broadcast with scale 100, so the level reads as a percentage: level 45
	 * gives 45/100.
	 */
	private static Intent battery(int status, int level) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)
			.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100);
	}

	private static String status(FeralGameActivity.BatteryStatus s) {
		// Charging flag, level over max, then low-power mode, as in "false 45/100 true".
		return s.mIsCharging + " " + s.mLevel + "/" + s.mMax + " " + s.mLowPowerMode;
	}

	private static NetworkInfo network(int type, boolean connected) {
		// type is the ConnectivityManager network type; connected sets the state, which decides
		// whether the game counts the network at all.
		return ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, 0, true, connected ? State.CONNECTED : State.DISCONNECTED);
	}

	@Test
	public void deviceQueriesAnswerFromBatteryNetworkAndWindow() throws Exception {
		FeralGameActivity activity = game().get();
		app.sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 45));
		shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
		assertEquals("false 45/100 true", status(activity.getBatteryStatus()));
		activity.getBatteryStatus();
		// Polling registers each receiver once only.
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)).size());
		// The receivers keep the answers fresh: a full battery counts as charging, power save ends.
		app.sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_FULL, 100));
		shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(false);
		app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
		GameTestSupport.idle();
		assertEquals("true 100/100 false", status(activity.getBatteryStatus()));

		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		ShadowConnectivityManager networks = shadowOf(connectivity);
		int unmetered = NetworkCapabilities.NET_CAPABILITY_NOT_METERED;
		networks.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, true));
		// Wi-Fi reports 2, connected mobile reports 1, and a disconnected network reports 0.
		assertEquals(2, activity.getNetworkType());
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		shadowOf(caps).addCapability(unmetered);
		// Capabilities are attached to the active network; with no active network, the unmetered
		// check answers false.
		networks.setNetworkCapabilities(connectivity.getActiveNetwork(), caps);
		assertTrue(activity.hasNetworkCapability(unmetered));
		networks.setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, true));
		assertEquals(1, activity.getNetworkType());
		networks.setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, false));
		assertEquals(0, activity.getNetworkType());
		networks.setActiveNetworkInfo(null);
		assertFalse(activity.hasNetworkCapability(unmetered));

		shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Vivo");
		assertEquals("Vivo", activity.getNetworkOperatorName());
		assertEquals(1, activity.getVersionCode());

		// The game measures the decor view's visible frame and passes its left, top, right and
		// bottom; the test measures the same frame to compare.
		activity.onCheckKeyboardVisibility();
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		assertArrayEquals(new Object[] { frame.left, frame.top, frame.right, frame.bottom }, NativeEngine.last("nativeEventKeyboardCheckVisibility"));
	}

	private static InputDevice device(int id, int sources) {
		// Vendor id 0x45e is 1118 in decimal, the value seen in the reports below; the product id
		// equals the device id.
		return new InputDevice.Builder().setId(id).setName("Pad " + id).setVendorId(0x45e).setProductId(id).setSources(sources).build();
	}

	private static String calls(String name) {
		StringBuilder found = new StringBuilder();
		for (Object[] args : NativeEngine.calls(name)) {
			found.append(Arrays.toString(args));
		}
		return found.toString();
	}

	@Test
	public void joysticksAreReportedOnceAndCaughtUpOnResume() throws Exception {
		ActivityController<ExampleGameActivity> controller = game();
		InputManager input = app.getSystemService(InputManager.class);
		shadowOf(input).addInputDevice(device(5, InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_GAMEPAD));
		shadowOf(input).addInputDevice(device(6, InputDevice.SOURCE_KEYBOARD));
		FeralGameControllerDetector detector = controller.get().getGameControllerDetector();
		// With tracking on, only the joystick is reported; the keyboard-only device 6 gives no
		// call.
		detector.setTrackingEnable(true);
		GameTestSupport.idle();
		detector.onInputDeviceAdded(5);
		detector.onInputDeviceAdded(6);
		assertEquals("[5, Pad 5, 1118, 5]", calls("nativeInputDeviceAdded"));

		// Changes while paused are caught up when the game resumes.
		controller.pause();
		shadowOf(input).removeInputDevice(5);
		shadowOf(input).addInputDevice(device(7, InputDevice.SOURCE_JOYSTICK));
		controller.resume();
		GameTestSupport.idle();
		// On resume, device 7, added while paused, is reported as added, and device 5, removed
		// while paused, as removed.
		assertEquals("[5, Pad 5, 1118, 5][7, Pad 7, 1118, 7]", calls("nativeInputDeviceAdded"));
		assertEquals("[5]", calls("nativeInputDeviceRemoved"));
		// Removing 7 twice gives one report, and removing the never-reported keyboard gives none.
		detector.onInputDeviceRemoved(7);
		detector.onInputDeviceRemoved(7);
		detector.onInputDeviceRemoved(6);
		assertEquals("[5][7]", calls("nativeInputDeviceRemoved"));
	}

	@Test
	public void audioOutputsSystemUiAndDialogFocusReachNative() throws Exception {
		ActivityController<ExampleGameActivity> controller = game();
		FeralGameActivity activity = controller.get();
		ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
		AudioDeviceInfo wired = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
		AudioDeviceInfo bluetooth = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build();
		// Earlier reports, such as any made at launch, are kept as a prefix so only the four
		// changes below are compared.
		String reported = calls("nativeExternalAudioChanges");
		audio.addOutputDevice(wired, true);
		audio.addOutputDevice(bluetooth, true);
		audio.removeOutputDevice(wired, true);
		audio.removeOutputDevice(bluetooth, true);
		// One pair per change, taken after it: wired alone gives [true, false], wired plus
		// Bluetooth gives [true, true], Bluetooth alone stays [true, true], and none gives [false,
		// false].
		assertEquals(reported + "[true, false][true, true][true, true][false, false]", calls("nativeExternalAudioChanges"));

		reported = calls("nativeSetDialogsOpen");
		// Dialog focus is counted, so only the first open and the last close reach native: [true],
		// then [false].
		activity.addDialogFocus(true);
		activity.addDialogFocus(true);
		activity.addDialogFocus(false);
		activity.addDialogFocus(false);
		assertEquals(reported + "[true][false]", calls("nativeSetDialogsOpen"));

		View decor = activity.getWindow().getDecorView();
		reported = calls("nativeSystemUiVisibilityChange");
		// SYSTEM_UI_FLAG_HIDE_NAVIGATION has the value 2, so the raw flags are forwarded
		// unchanged.
		decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		assertEquals(reported + "[2]", calls("nativeSystemUiVisibilityChange"));
		// After destroy, the listener no longer reports, and the recorded calls stay as they were.
		controller.pause().stop().destroy();
		reported = calls("nativeSystemUiVisibilityChange");
		decor.dispatchSystemUiVisibilityChanged(0);
		assertEquals(reported, calls("nativeSystemUiVisibilityChange"));
	}
}

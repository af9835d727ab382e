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
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12 and 13: device queries, controllers, audio outputs, system UI and dialog focus. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	static ActivityController<ExampleGameActivity> game() throws Exception {
		GameTestSupport.installCoreData();
		ActivityController<ExampleGameActivity> controller = GameTestSupport.launch();
		GameTestSupport.passLicence(controller.get());
		shadowOf(controller.get()).clearNextStartedActivities();
		return controller;
	}

	private static Intent battery(int status, int level) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)
			.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100);
	}

	private static String status(FeralGameActivity.BatteryStatus s) {
		return s.mIsCharging + " " + s.mLevel + "/" + s.mMax + " " + s.mLowPowerMode;
	}

	private static NetworkInfo network(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
			type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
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
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());
		// The receivers keep the answers fresh: a full battery counts as charging, power save ends.
		app.sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_FULL, 100));
		shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(false);
		app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
		GameTestSupport.idle();
		assertEquals("true 100/100 false", status(activity.getBatteryStatus()));
		app.sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING, 50));
		GameTestSupport.idle();
		assertEquals("true 50/100 false", status(activity.getBatteryStatus()));

		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, true));
		assertEquals(2, activity.getNetworkType());
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), caps);
		assertTrue(activity.hasNetworkCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
		assertFalse(activity.hasNetworkCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING));
		shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, true));
		assertEquals(1, activity.getNetworkType());
		// A network whose capabilities are unknown (gone meanwhile) has none.
		shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_ETHERNET, true));
		assertEquals(2, activity.getNetworkType());
		assertFalse(activity.hasNetworkCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
		shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, false));
		assertEquals(0, activity.getNetworkType());
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals(0, activity.getNetworkType());
		assertFalse(activity.hasNetworkCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));

		shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Vivo");
		assertEquals("Vivo", activity.getNetworkOperatorName());
		assertEquals(1, activity.getVersionCode());

		activity.onCheckKeyboardVisibility();
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		assertTrue(frame.bottom > 0);
		assertArrayEquals(new Object[] { frame.left, frame.top, frame.right, frame.bottom }, NativeEngine.last("nativeEventKeyboardCheckVisibility"));
	}

	private static InputDevice device(int id, int sources) {
		return new InputDevice.Builder().setId(id).setName("Pad " + id).setVendorId(0x45e).setProductId(id).setSources(sources).build();
	}

	private static String devices(String call) {
		StringBuilder found = new StringBuilder();
		for (Object[] args : NativeEngine.calls(call)) {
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
		detector.setTrackingEnable(true);
		GameTestSupport.idle();
		detector.onInputDeviceAdded(5);
		detector.onInputDeviceAdded(6);
		assertEquals("[5, Pad 5, 1118, 5]", devices("nativeInputDeviceAdded"));

		// Changes while paused are caught up when the game resumes.
		controller.pause();
		shadowOf(input).removeInputDevice(5);
		shadowOf(input).addInputDevice(device(7, InputDevice.SOURCE_JOYSTICK));
		controller.resume();
		GameTestSupport.idle();
		assertEquals("[5, Pad 5, 1118, 5][7, Pad 7, 1118, 7]", devices("nativeInputDeviceAdded"));
		assertEquals("[5]", devices("nativeInputDeviceRemoved"));
		detector.onInputDeviceRemoved(7);
		detector.onInputDeviceRemoved(7);
		detector.onInputDeviceRemoved(6);
		assertEquals("[5][7]", devices("nativeInputDeviceRemoved"));
	}

	@Test
	public void audioOutputsSystemUiAndDialogFocusReachNative() throws Exception {
		ActivityController<ExampleGameActivity> controller = game();
		FeralGameActivity activity = controller.get();
		AudioManager audio = app.getSystemService(AudioManager.class);
		AudioDeviceInfo wired = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
		AudioDeviceInfo bluetooth = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build();
		shadowOf(audio).addOutputDevice(wired, true);
		assertArrayEquals(new Object[] { true, false }, NativeEngine.last("nativeExternalAudioChanges"));
		shadowOf(audio).addOutputDevice(bluetooth, true);
		assertArrayEquals(new Object[] { true, true }, NativeEngine.last("nativeExternalAudioChanges"));
		shadowOf(audio).removeOutputDevice(wired, true);
		shadowOf(audio).removeOutputDevice(bluetooth, true);
		assertArrayEquals(new Object[] { false, false }, NativeEngine.last("nativeExternalAudioChanges"));

		View decor = activity.getWindow().getDecorView();
		decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		assertArrayEquals(new Object[] { View.SYSTEM_UI_FLAG_HIDE_NAVIGATION }, NativeEngine.last("nativeSystemUiVisibilityChange"));

		int reported = NativeEngine.calls("nativeSetDialogsOpen").size();
		activity.addDialogFocus(true);
		activity.addDialogFocus(true);
		activity.addDialogFocus(false);
		assertEquals(reported + 1, NativeEngine.calls("nativeSetDialogsOpen").size());
		assertArrayEquals(new Object[] { true }, NativeEngine.last("nativeSetDialogsOpen"));
		activity.addDialogFocus(false);
		assertEquals(reported + 2, NativeEngine.calls("nativeSetDialogsOpen").size());
		assertArrayEquals(new Object[] { false }, NativeEngine.last("nativeSetDialogsOpen"));

		controller.pause().stop().destroy();
		int forwarded = NativeEngine.calls("nativeSystemUiVisibilityChange").size();
		decor.dispatchSystemUiVisibilityChanged(0);
		assertEquals(forwarded, NativeEngine.calls("nativeSystemUiVisibilityChange").size());
	}
}

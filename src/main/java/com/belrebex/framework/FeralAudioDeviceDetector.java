/*
 * Turns changes in the audio output devices into a two-flag report for one listener.
 * startListening registers a single AudioDeviceCallback, and both its add and remove events rerun
 * report, which scans all outputs now connected rather than only the changed ones. stopListening
 * unregisters the callback and clears the field, so listening can start again later.
 */
package com.belrebex.framework;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

/**
 * Reports wired or USB headsets and Bluetooth audio outputs as they come and go. Device callbacks
 * need API 23; before that nothing is reported. Registering reports the devices present at once.
 */
public final class FeralAudioDeviceDetector {
	/**
	 * The first flag is true for any external output, and the second is true only when one of
	 * those outputs is Bluetooth.
	 */
	public interface AudioDeviceListener {
		void onExternalAudioChanged(boolean pluggedInOrBluetooth, boolean bluetooth);
	}

	private final AudioManager audioManager;
	private final AudioDeviceListener listener;
	/**
	 * This is non-null exactly while a callback is registered. It guards against registering twice
	 * and gives stopListening the object to unregister.
	 */
	private AudioDeviceCallback callback;

	public FeralAudioDeviceDetector(Context context, AudioDeviceListener listener) {
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.listener = listener;
	}

	// Recomputes the state from every output device now connected
	@TargetApi(Build.VERSION_CODES.M)
	private void report() {
		boolean pluggedIn = false;
		boolean bluetooth = false;
		for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
			switch (device.getType()) {
				case AudioDeviceInfo.TYPE_WIRED_HEADSET:
				case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
				case AudioDeviceInfo.TYPE_USB_HEADSET:
				case AudioDeviceInfo.TYPE_USB_DEVICE:
					pluggedIn = true;
					break;
				case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
				case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
					bluetooth = true;
					break;
			}
		}
		// For example, a Bluetooth A2DP output alone gives (true, true), a wired headset alone
		// gives (true, false), and only the built-in speaker gives (false, false).
		listener.onExternalAudioChanged(pluggedIn || bluetooth, bluetooth);
	}

	public void startListening() {
		// Nothing happens when a callback is already registered, when the audio service could not
		// be obtained, or below API 23.
		if (callback == null && audioManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			callback = new AudioDeviceCallback() {
				@Override
				public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
					report();
				}

				@Override
				public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
					report();
				}
			};
			// With a null handler, the callbacks run on the main looper's thread.
			audioManager.registerAudioDeviceCallback(callback, null);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	public void stopListening() {
		if (callback != null) {
			audioManager.unregisterAudioDeviceCallback(callback);
			callback = null;
		}
	}
}

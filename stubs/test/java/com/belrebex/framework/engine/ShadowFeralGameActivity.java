/*
 * Engine stand-in: the native methods of FeralGameActivity (see NativeEngine).
 */
package com.belrebex.framework.engine;

import com.belrebex.framework.FeralGameActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FeralGameActivity.class)
public class ShadowFeralGameActivity extends ShadowNativeActivity {
	@Implementation
	protected static boolean nativeSetDialogsOpen(boolean isOpen) {
		NativeEngine.record("nativeSetDialogsOpen", isOpen);
		return true;
	}

	@Implementation
	protected static int nativeSetNotchSizeOverride(int width) {
		NativeEngine.record("nativeSetNotchSizeOverride", width);
		return width;
	}

	@Implementation
	protected static void nativeDownloadURL(String url, String path) {
		NativeEngine.record("nativeDownloadURL", url, path);
	}

	/** Takes every answer: false lets the dialog close (true would keep it open). */
	@Implementation
	protected static boolean nativeDialogComplete(int dialogId, int controlId, int controlValue, Object[] values) {
		NativeEngine.record("nativeDialogComplete", dialogId, controlId, controlValue, values);
		return false;
	}

	@Implementation
	protected static boolean nativeDialogCompleteCustom(int dialogId, String controlName) {
		NativeEngine.record("nativeDialogCompleteCustom", dialogId, controlName);
		return false;
	}

	@Implementation
	protected static void nativePerformNotchCalibration(Object renderToCanvas) {
		NativeEngine.record("nativePerformNotchCalibration", renderToCanvas);
	}

	@Implementation
	protected static void nativeStartupComplete(int startupError, boolean feralNetStatus, boolean autoPlayTriggered, boolean googleDrive) {
		NativeEngine.record("nativeStartupComplete", startupError, feralNetStatus, autoPlayTriggered, googleDrive);
	}

	@Implementation
	protected static String nativeStringReplace(String input) {
		return input == null ? null : input.replace("#{game_name}", NativeEngine.gameName);
	}

	@Implementation
	protected static String nativeFeralNetLoginGetUsername() {
		return NativeEngine.feralNetUser;
	}

	@Implementation
	protected static boolean nativeFeralNetAutoLogin() {
		return NativeEngine.feralNetUser != null;
	}

	@Implementation
	protected static boolean nativeGetBuildType() {
		return true;
	}

	@Implementation
	protected static void nativeOverlayUpdated(boolean isVisible) {
		NativeEngine.record("nativeOverlayUpdated", isVisible);
	}

	@Implementation
	protected static void nativeSystemUiVisibilityChange(int visibility) {
		NativeEngine.record("nativeSystemUiVisibilityChange", visibility);
	}

	@Implementation
	protected static void nativeExternalAudioChanges(boolean isPluggedIn, boolean isBluetooth) {
		NativeEngine.record("nativeExternalAudioChanges", isPluggedIn, isBluetooth);
	}

	@Implementation
	protected static void nativeEventKeyboardCheckVisibility(int left, int top, int right, int bottom) {
		NativeEngine.record("nativeEventKeyboardCheckVisibility", left, top, right, bottom);
	}

	@Implementation
	protected static void nativeSendEmailComplete() {
		NativeEngine.record("nativeSendEmailComplete");
	}

	@Implementation
	protected static void nativeFeralNetLogin(String username, String password) {
		NativeEngine.record("nativeFeralNetLogin", username, password);
		NativeEngine.feralNetUser = username;
	}

	@Implementation
	protected static void nativeFeralNetLogout() {
		NativeEngine.record("nativeFeralNetLogout");
		NativeEngine.feralNetUser = null;
	}

	@Implementation
	protected static void nativeSetGoogleDriveEnabled(boolean isEnabled) {
		NativeEngine.record("nativeSetGoogleDriveEnabled", isEnabled);
	}

	/** Applies the edit: the old text with [start, start + before) replaced by the new characters. */
	@Implementation
	protected static String nativeTextInputUpdate(String oldText, String newText, int start, int before, int count) {
		NativeEngine.record("nativeTextInputUpdate", oldText, newText, start, before, count);
		return oldText.substring(0, start) + newText.substring(start, start + count) + oldText.substring(start + before);
	}

	@Implementation
	protected static void nativeTextInputComplete(boolean isCancelled, String buildResult) {
		NativeEngine.record("nativeTextInputComplete", isCancelled, buildResult);
	}

	@Implementation
	protected static void nativeGooglePlayConnected(String accountId) {
		NativeEngine.record("nativeGooglePlayConnected", accountId);
	}

	@Implementation
	protected static void nativeStartupState(long state, Object extra) {
		NativeEngine.record("nativeStartupState", state, extra);
	}
}

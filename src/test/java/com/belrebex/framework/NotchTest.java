/*
 * Starts the example game past the licence check before each test, then drives the notch
 * calibration dialog, the render-under-notch setting and display-cutout insets, and checks what
 * reached the native side through the arguments that NativeEngine.last records. The calibrate
 * helper opens the dialog, optionally taps, presses one button, and returns the offset that was
 * sent, so each assertion covers one full calibration round.
 */
package com.belrebex.framework;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.belrebex.framework.engine.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Notch calibration, render-under-notch and safe-area insets from the display cutout. */
@RunWith(RobolectricTestRunner.class)
public class NotchTest {
	/**
	 * Kept alongside the activity so tests can pause and resume it and watch how settings apply
	 * across the lifecycle.
	 */
	private ActivityController<ExampleGameActivity> controller;
	private ExampleGameActivity activity;

	/**
	 * Runs before every test, so each one gets a new activity with the core data installed and the
	 * licence already passed.
	 */
	@Before
	public void startBehindLicence() throws Exception {
		controller = GameTestSupport.launchBehindLicence();
		activity = controller.get();
	}

	/** The engine asks for a calibration; the player taps at x (unless negative) and presses a button. */
	private Object calibrate(int x, int button) {
		activity.onRequestNotchCalibration();
		// Runs the main looper for a second so the dialog fragment is added before the lookup by
		// its tag, which is spelled as shown.
		OverlayTest.settle();
		Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("NotchCallibration")).getDialog();
		// A negative x skips the tap, so OK reports the dialog's own default; the tests expect
		// -width/4 for that case.
		if (x >= 0) {
			long now = SystemClock.uptimeMillis();
			dialog.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 100, 0));
		}
		dialog.findViewById(button).performClick();
		OverlayTest.settle();
		// Both buttons must close the dialog, so a later calibrate call finds a freshly shown one.
		assertFalse(dialog.isShowing());
		return NativeEngine.last("nativeSetNotchSizeOverride")[0];
	}

	@Test
	public void tapThenOkSendsOffsetFromTheNearerEdge() {
		int width = activity.getWindow().getDecorView().getWidth();
		// The sign tells which edge is nearer: a tap 40 from the left gives 40, a tap 20 from the
		// right gives -20.
		assertEquals(40, calibrate(40, R.id.OKButton));
		assertEquals(-20, calibrate(width - 20, R.id.OKButton));
	}

	@Test
	public void offsetIsClampedSignedByRotationAndCancelSendsZero() {
		int width = activity.getWindow().getDecorView().getWidth();
		// With a 1000-pixel width, no tap gives -250, a tap at 300 is clamped to 250, and Cancel
		// sends 0 whatever was tapped.
		assertEquals(-width / 4, calibrate(-1, R.id.OKButton));
		assertEquals(width / 4, calibrate(width * 3 / 10, R.id.OKButton));
		assertEquals(0, calibrate(40, R.id.CancelButton));
		// At 270 degrees the signs flip: the same taps now give -40 and 20.
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		assertEquals(-40, calibrate(40, R.id.OKButton));
		assertEquals(20, calibrate(width - 20, R.id.OKButton));
	}

	@Test
	public void renderUnderNotchIsStoredAndAppliedOnceResumed() {
		activity.setRenderUnderNotch(true);
		OverlayTest.settle();
		assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
		// While paused, the new value is stored but the window keeps SHORT_EDGES; only resuming
		// applies DEFAULT.
		controller.pause();
		activity.setRenderUnderNotch(false);
		OverlayTest.settle();
		assertFalse(activity.shouldRenderUnderNotch());
		assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
		controller.resume();
		OverlayTest.settle();
		assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
	}

	@Test
	public void displayCutoutReachesNativeAsSafeAreaFractions() {
		View decor = activity.getWindow().getDecorView();
		int w = decor.getWidth();
		int h = decor.getHeight();
		// Insets are left w/10, top h/10, right w/5 and bottom h/4, one bounding rect per edge;
		// with w=1000 the left fraction expected is 100/1000 = 0.1.
		DisplayCutout cutout = new DisplayCutout(Insets.of(w / 10, h / 10, w / 5, h / 4),
				new Rect(0, h / 2, w / 10, h / 2 + 10), new Rect(w / 3, 0, w / 2, h / 10),
				new Rect(w - w / 5, h / 2, w, h / 2 + 10), new Rect(w / 3, h - h / 4, w / 2, h));
		decor.dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(cutout).build());
		OverlayTest.settle();
		assertArrayEquals(new Object[] { (float) (w / 10) / w, (float) (h / 10) / h, (float) (w / 5) / w, (float) (h / 4) / h },
				NativeEngine.last("nativeSetSafeAreaInsets"));

		// Insets without a cutout must reset all four fractions to zero.
		decor.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
		OverlayTest.settle();
		assertArrayEquals(new Object[] { 0f, 0f, 0f, 0f }, NativeEngine.last("nativeSetSafeAreaInsets"));
	}
}

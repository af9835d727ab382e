/*
 * Drives the overlay fragment the engine opens: opening and closing it by animation, dragging and
 * snapping, the Back key, tab commands, FeralNet logout, and a close that arrives before the
 * overlay is shown. The static helpers settle and latestAlert are also called from the other test
 * classes in this package. Native side effects are checked through the calls NativeEngine records,
 * mainly nativeOverlayUpdated with true on open and false on close.
 */
package com.belrebex.framework;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.belrebex.framework.engine.NativeEngine;
import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.framework.fragments.FeralOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The overlay the engine drives, its FeralNet tab and its commands. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
	private ActivityController<ExampleGameActivity> controller;
	private ExampleGameActivity activity;

	@Before
	public void startBehindLicence() throws Exception {
		controller = GameTestSupport.launchBehindLicence();
		activity = controller.get();
	}

	/**
	 * Advances the main looper's clock by one second, so posted and delayed work such as
	 * animations and fragment transactions finishes before an assertion reads the result.
	 */
	static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Walks the fragment list and keeps the last FeralCommonDialog found, so the result depends on
	 * list order and is null when none is present.
	 */
	static FeralCommonDialog latestAlert(FeralGameActivity activity) {
		FeralCommonDialog latest = null;
		for (Fragment f : activity.getFragmentManager().getFragments()) {
			if (f instanceof FeralCommonDialog) latest = (FeralCommonDialog) f;
		}
		return latest;
	}

	private FeralOverlay shownOverlay() {
		// Calling getFeralOverlay first and settling afterwards lets the show it triggers complete
		// before a test uses the overlay.
		FeralOverlay overlay = activity.getFeralOverlay();
		settle();
		return overlay;
	}

	@Test
	public void engineOpensFeralNetTabLoadsUrlAndCloseButtonClosesIt() {
		FeralOverlay overlay = shownOverlay();
		overlay.animateOpen(true);
		settle();
		Dialog dialog = overlay.getDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.FeralNetUI_PublicName), ((TextView) dialog.findViewById(R.id.textTitle)).getText().toString());
		assertArrayEquals(new Object[] { true }, NativeEngine.last("nativeOverlayUpdated"));

		String url = "file:///android_asset/feralnet.html";
		// Tab 0 with command 101 loads the given URL; command 100 then reads it back.
		overlay.sendCommand(0, 101, url);
		settle();
		assertEquals(url, shadowOf((WebView) dialog.findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals(url, overlay.sendCommand(0, 100, null));

		dialog.findViewById(R.id.btnClose).performClick();
		settle();
		assertFalse(dialog.isShowing());
		assertFalse(overlay.isOverlayOpened());
		assertArrayEquals(new Object[] { false }, NativeEngine.last("nativeOverlayUpdated"));
	}

	@Test
	public void dragFollowsFingerSnapsOnReleaseAndBackCloses() {
		FeralOverlay overlay = shownOverlay();
		int width = overlay.getView().getRootView().getWidth();
		// A drag to width/4 puts the view at width/4 - width, so with a 1000-pixel root it sits at
		// -750.
		overlay.animatePosition(width / 4);
		settle();
		assertTrue(overlay.getDialog().isShowing());
		assertEquals(width / 4 - width, overlay.getView().getTranslationX(), 0.5f);
		assertArrayEquals(new Object[] { true }, NativeEngine.last("nativeOverlayUpdated"));

		// Releasing one pixel short of half the width closes the overlay, while releasing exactly
		// at half opens it fully at translation 0.
		overlay.animatePositionEnd(width / 2 - 1);
		settle();
		assertFalse(overlay.getDialog().isShowing());
		assertFalse(overlay.isOverlayOpened());

		overlay.animatePosition(width / 2);
		overlay.animatePositionEnd(width / 2);
		settle();
		assertTrue(overlay.isOverlayOpened());
		assertEquals(0f, overlay.getView().getTranslationX(), 0.5f);

		overlay.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle();
		assertFalse(overlay.getDialog().isShowing());
		assertArrayEquals(new Object[] { false }, NativeEngine.last("nativeOverlayUpdated"));
	}

	@Test
	public void dragBeforeTheOverlayShowedLeavesItClosedAfterARestart() {
		// Built directly rather than through getFeralOverlay, so the drag happens before the
		// overlay has ever been shown; it must stay hidden even after a full stop and restart.
		FeralOverlay overlay = new FeralOverlay();
		overlay.setActivity(activity);
		overlay.animatePosition(100);
		settle();
		overlay.animatePositionEnd(0);
		settle();
		assertFalse(overlay.getDialog().isShowing());
		controller.pause().stop().start().resume();
		settle();
		assertFalse(overlay.getDialog().isShowing());
	}

	@Test
	public void showTabOpensAndCommandsReachOnlyKnownTabs() {
		FeralOverlay overlay = shownOverlay();
		overlay.showTab(0);
		settle();
		assertTrue(overlay.getDialog().isShowing());
		overlay.sendCommand(0, 102, "{\"ping\":1}");
		settle();
		// Tab 7 is not a known tab, so the command returns null.
		assertEquals(null, overlay.sendCommand(7, 100, null));
	}

	@Test
	public void feralNetLogOutReachesNativeAndShowsNotice() {
		FeralOverlay overlay = shownOverlay();
		overlay.animateOpen(true);
		settle();
		overlay.getDialog().findViewById(R.id.btnFeralNetLogOut).performClick();
		settle();
		assertEquals(1, NativeEngine.calls("nativeFeralNetLogout").size());
		assertFalse(overlay.isOverlayOpened());
		FeralCommonDialog notice = latestAlert(activity);
		assertTrue(notice.getMessage().contains("logged out"));
		assertTrue(notice.getDialog().isShowing());
	}

	@Test
	public void closeRequestedOnResumeBeforeTheOverlayShowsKeepsItClosed() throws Exception {
		controller.pause();
		// Asks for the overlay from another thread while paused, as the engine thread would; join
		// makes sure that request is finished before the resume.
		Thread engine = new Thread(new Runnable() {
			@Override
			public void run() {
				activity.getFeralOverlay();
			}
		});
		engine.start();
		engine.join();
		controller.resume();
		settle();
		FeralOverlay overlay = activity.getFeralOverlay();
		assertTrue(overlay.isShown());
		assertFalse(overlay.isOverlayOpened());
		assertFalse(overlay.getDialog().isShowing());
		// No open or close was ever reported to native code.
		assertTrue(NativeEngine.calls("nativeOverlayUpdated").isEmpty());
	}
}

/*
 * Shows dialogs built from named layouts and checks what the native side receives.
 * showCustomDialog returns an id above zero for a known layout and 0 for an unknown one. Tapping a
 * button tagged in the layout sends that id and the tag to nativeDialogCompleteCustom and
 * dismisses the dialog, which is looked up as a fragment tagged with the layout name.
 */
package com.belrebex.framework;

import android.app.DialogFragment;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.belrebex.framework.engine.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A dialog from the game's own layout, whose buttons report their tags. */
@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {
	private ExampleGameActivity activity;

	@Before
	public void start() throws Exception {
		GameTestSupport.installCoreData();
		activity = GameTestSupport.launch().get();
	}

	private DialogFragment shown(String layout) {
		return (DialogFragment) activity.getFragmentManager().findFragmentByTag(layout);
	}

	@Test
	public void tappedButtonOfTheLayoutReportsItsTagAndCloses() {
		int id = activity.showCustomDialog("example_custom_dialog", false, false);
		// Fragment transactions commit asynchronously, so idling is needed before the fragment can
		// be found.
		GameTestSupport.idle();
		assertTrue(id > 0);
		DialogFragment dialog = shown("example_custom_dialog");
		assertTrue(dialog.getDialog().isShowing());

		dialog.getView().findViewWithTag("cancel").performClick();
		GameTestSupport.idle();
		assertArrayEquals(new Object[] { id, "cancel" }, NativeEngine.last("nativeDialogCompleteCustom"));
		assertNull(shown("example_custom_dialog"));
	}

	@Test
	public void unknownLayoutGivesZeroAndFullScreenFillsTheWindow() {
		// No dialog fragment is added for an unknown layout.
		assertEquals(0, activity.showCustomDialog("no_such_layout", false, false));
		GameTestSupport.idle();
		assertNull(shown("no_such_layout"));

		// With both flags set, the window gets FLAG_FULLSCREEN and a MATCH_PARENT width; a tap on
		// the continue button still reports through the same native call.
		int id = activity.showCustomDialog("example_custom_dialog", true, true);
		GameTestSupport.idle();
		WindowManager.LayoutParams window = shown("example_custom_dialog").getDialog().getWindow().getAttributes();
		assertTrue((window.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, window.width);
		shown("example_custom_dialog").getView().findViewWithTag("continue").performClick();
		GameTestSupport.idle();
		assertArrayEquals(new Object[] { id, "continue" }, NativeEngine.last("nativeDialogCompleteCustom"));
	}
}

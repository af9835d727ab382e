/*
 * Launches the example game with core data installed and checks its first screens: the "Loading"
 * fragment is a LoadingDialog, the data files count as verified, and the refused licence check
 * leaves an alert offering the Play Store or quitting. Pressing that alert's neutral button
 * reports startup state 3 to native and finishes the activity, without ever completing startup.
 */
package com.belrebex.framework;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;

import com.belrebex.framework.engine.NativeEngine;
import com.belrebex.framework.fragments.LoadingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The example game starts and the refused licence check shows the licence dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartupLicenceTest {
	@Test
	public void startShowsLoadingScreenThenLicenceDialogWhoseSupportButtonSetsState3() throws Exception {
		GameTestSupport.installCoreData();
		ExampleGameActivity activity = GameTestSupport.launch().get();

		Fragment loading = activity.getFragmentManager().findFragmentByTag("Loading");
		assertTrue(loading instanceof LoadingDialog);
		assertTrue(activity.isDataFilesVerified());

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.Activation_GoogleLicenceInvalid), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.Activation_GooglePlayStore), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(activity.getString(R.string.GenericUI_QuitGameGeneric), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		GameTestSupport.idle();
		// The state must arrive as the Long 3 with a null second argument; assertArrayEquals
		// compares elements with equals, so an Integer 3 would not match.
		assertArrayEquals(new Object[] { 3L, null }, NativeEngine.last("nativeStartupState"));
		assertTrue(activity.isFinishing());
		assertEquals(0, NativeEngine.calls("nativeStartupComplete").size());
	}
}

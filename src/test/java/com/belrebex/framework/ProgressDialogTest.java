/*
 * Launches the game with the core data installed but leaves the licence unpassed, then drives the
 * engine-facing progress dialog. showProgressDialog returns a dialog id that
 * CommonDialog.getInstance resolves, and repeated calls update the same dialog until
 * hideProgressDialog ends it, after which the next call gets a new id. The tests check progress
 * scaling, overall download progress, which texts are kept when a call passes null, and what the
 * button reports through nativeDialogComplete.
 */
package com.belrebex.framework;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrebex.framework.engine.NativeEngine;
import com.belrebex.framework.fragments.CommonDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The engine's progress dialog, its overall download progress, button and hiding. */
@RunWith(RobolectricTestRunner.class)
public class ProgressDialogTest {
	private ExampleGameActivity activity;

	@Before
	public void start() throws Exception {
		// Unlike the other test classes, the licence is not passed here; the dialog is driven
		// through the activity directly.
		GameTestSupport.installCoreData();
		activity = GameTestSupport.launch().get();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void progressDialogShowsOverallDownloadProgressThenHides() {
		// Progress 0.25 shows as 25 of 100, and "Hide" labels the button view tagged 2.
		int id = activity.showProgressDialog(0.25f, "Downloading", "File 1", null, "Hide", 5);
		GameTestSupport.idle();
		View view = CommonDialog.getInstance(id).getView();
		ProgressBar bar = view.findViewById(R.id.progressBar);
		assertEquals(25, bar.getProgress());
		assertFalse(bar.isIndeterminate());
		assertEquals("Hide", ((TextView) view.findViewWithTag(2)).getText().toString());

		// With 4 downloads in total and index 2 active, progress 0.5 becomes (2 + 0.5) / 4 =
		// 0.625, shown as 62.
		activity.setDownloadTotal(4);
		activity.startDownload("https://example.invalid/main.obb", "/obb/main.obb", 2);
		assertArrayEquals(new Object[] { "https://example.invalid/main.obb", "/obb/main.obb" }, NativeEngine.last("nativeDownloadURL"));
		// A dialog that is still shown keeps its id, and a null title keeps "Downloading".
		assertEquals(id, activity.showProgressDialog(0.5f, null, "File 3", "Details", null, 0));
		GameTestSupport.idle();
		assertEquals(62, bar.getProgress());
		assertEquals("Downloading", text(view, R.id.textTitle));
		assertEquals("File 3", text(view, R.id.textMessage));
		assertEquals("Details", text(view, R.id.textExplanation));

		// Hiding removes the instance, so the next show gets a different id.
		activity.hideProgressDialog();
		GameTestSupport.idle();
		assertNull(CommonDialog.getInstance(id));
		assertNotEquals(id, activity.showProgressDialog(0.1f, null, "Again", null, null, 0));
	}

	@Test
	public void buttonReportsItsLatestResultAndHidesTheDialogUntilHideProgressDialog() {
		// A progress of -1 makes the bar indeterminate.
		int id = activity.showProgressDialog(-1, null, "Working", null, "Hide", 5);
		GameTestSupport.idle();
		View view = CommonDialog.getInstance(id).getView();
		ProgressBar bar = view.findViewById(R.id.progressBar);
		assertTrue(bar.isIndeterminate());
		// Null texts keep the earlier ones, while 9 replaces 5 as the value that
		// nativeDialogComplete reports later.
		activity.showProgressDialog(0.5f, null, null, null, null, 9);
		GameTestSupport.idle();
		assertEquals(50, bar.getProgress());
		assertEquals("Working", text(view, R.id.textMessage));

		// Pressing the button reports the id, the button tag 2, the latest value 9 and null, and
		// removes the dialog.
		view.findViewWithTag(2).performClick();
		GameTestSupport.idle();
		assertArrayEquals(new Object[] { id, 2, 9, null }, NativeEngine.last("nativeDialogComplete"));
		assertNull(CommonDialog.getInstance(id));
		// After the button has hidden the dialog, further calls still return the old id but show
		// nothing until hideProgressDialog ends it.
		assertEquals(id, activity.showProgressDialog(0.75f, null, "File 4", "Details", null, 0));
		GameTestSupport.idle();
		assertNull(CommonDialog.getInstance(id));
		activity.hideProgressDialog();
		GameTestSupport.idle();
		assertNotEquals(id, activity.showProgressDialog(0.1f, null, "Again", null, null, 0));
	}
}

/*
 * Robolectric tests that drive the engine's alert dialog through the activity and check the native
 * calls recorded by NativeEngine. Each test launches the example game, shows a dialog with
 * showAlertDialog and idles the main looper so that the dialog fragment is attached. It then reads
 * views by button tag or resource id and compares the arguments of nativeDialogComplete,
 * nativeSetDialogsOpen and nativeOverlayUpdated. The tests cover button slots, component values,
 * table rows, changes made to a shown dialog, the timeout, enabling buttons by id, and waiting for
 * resume.
 */
package com.belrebex.framework;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.belrebex.framework.engine.NativeEngine;
import com.belrebex.framework.fragments.CommonDialog;
import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.framework.fragments.FeralCommonDialog.Component;
import com.belrebex.framework.fragments.FeralCommonDialog.ComponentCheckboxes;
import com.belrebex.framework.fragments.FeralCommonDialog.ComponentText;
import com.belrebex.framework.fragments.FeralOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The engine's alert dialog, its buttons, components, timeout and button switch. */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogTest {
	private ActivityController<ExampleGameActivity> controller;
	private ExampleGameActivity activity;

	@Before
	public void start() throws Exception {
		GameTestSupport.installCoreData();
		// The controller is kept so that tests can pause and resume the activity.
		controller = GameTestSupport.launch();
		activity = controller.get();
	}

	/** A component as the engine makes it (its constructors are for native code). */
	private static <T extends Component> T component(Class<T> type) {
		// This calls the no-argument constructor by reflection, so the test sets the component's
		// fields itself.
		return ReflectionHelpers.callConstructor(type);
	}

	/**
	 * The labels are always Music and Sound. ids and values should have two entries each, one per
	 * row.
	 */
	private static ComponentCheckboxes checkboxes(boolean selectable, String[] ids, boolean... values) {
		ComponentCheckboxes grid = component(ComponentCheckboxes.class);
		grid.mLabels = new String[] { "Music", "Sound" };
		grid.mIDs = ids;
		grid.mValues = values;
		grid.mTableItemsAllowSelection = selectable;
		return grid;
	}

	private int show(String[] labels, int[] results, Component[] components, float timeout) {
		// No icon is passed. A timeout of 0 is used by most tests to mean no timeout, while the
		// timeout test passes seconds.
		int id = activity.showAlertDialog("Title", "Message", null, labels, results, components, timeout);
		// Idling lets the posted dialog show before its view is looked up.
		GameTestSupport.idle();
		return id;
	}

	private static View view(int id) {
		// Looks up the dialog by the id that showAlertDialog returned.
		return CommonDialog.getInstance(id).getView();
	}

	private static void click(View view) {
		view.performClick();
		GameTestSupport.idle();
	}

	@Test
	public void buttonReportsItsResultAndClosesTheDialog() {
		int id = show(new String[] { "Yes", "No" }, new int[] { 7, 8 }, null, 0);
		View view = view(id);
		assertEquals("Title", ((TextView) view.findViewById(R.id.textTitle)).getText().toString());
		assertEquals("Message", ((TextView) view.findViewById(R.id.textMessage)).getText().toString());
		// Button tags are slot numbers 1 to 3, so with two labels the third slot is hidden.
		assertEquals("No", ((Button) view.findViewWithTag(2)).getText().toString());
		assertEquals(View.GONE, view.findViewWithTag(3).getVisibility());

		click(view.findViewWithTag(2));
		// The arguments are the dialog id, slot 2, its result 8, and null component values,
		// because this dialog has no components.
		assertArrayEquals(new Object[] { id, 2, 8, null }, NativeEngine.last("nativeDialogComplete"));
		assertNull(CommonDialog.getInstance(id));
		// Closing the last dialog tells native code that no dialogs are open.
		assertArrayEquals(new Object[] { false }, NativeEngine.last("nativeSetDialogsOpen"));
	}

	@Test
	public void buttonsBeyondThreeAreDroppedAndResultZeroClosesSilently() {
		// The empty label hides slot 2, and the fourth label has no slot, so only three tags
		// exist.
		int id = show(new String[] { "A", "", "C", "D" }, new int[] { 1, 2, 0, 4 }, null, 0);
		View view = view(id);
		assertEquals(View.GONE, view.findViewWithTag(2).getVisibility());
		assertEquals("C", ((Button) view.findViewWithTag(3)).getText().toString());
		assertNull(view.findViewWithTag(4));

		// Slot 3 has result 0, so clicking it closes the dialog without any nativeDialogComplete
		// call.
		click(view.findViewWithTag(3));
		assertNull(CommonDialog.getInstance(id));
		assertEquals(0, NativeEngine.calls("nativeDialogComplete").size());
	}

	@Test
	public void componentsReturnTheirValuesInOrder() {
		Component progress = component(FeralCommonDialog.ComponentProgressBar.class);
		((FeralCommonDialog.ComponentProgressBar) progress).mPercent = 0.42f;
		ComponentCheckboxes switches = checkboxes(false, new String[] { "music", "sound" }, false, true);
		ComponentCheckboxes empty = component(ComponentCheckboxes.class);
		ComponentText name = component(ComponentText.class);
		name.mLabel = "Name";
		name.mValue = "Ann";
		ComponentText code = component(ComponentText.class);
		code.mValue = "x";
		int id = show(new String[] { "OK" }, new int[] { 5 }, new Component[] { progress, switches, empty, name, code }, 0);

		View view = view(id);
		// 0.42 is a fraction, and it shows as 42 on the progress bar.
		assertEquals(42, ((ProgressBar) view.findViewById(R.id.progressBar)).getProgress());
		GridView grid = view.findViewById(R.id.gridSwitches);
		assertEquals(2, grid.getChildCount());
		assertTrue(((Switch) grid.getChildAt(1)).isChecked());
		// Both switches are toggled, so the initial values false, true come back as true, false.
		click(grid.getChildAt(0));
		click(grid.getChildAt(1));
		ViewGroup stack = (ViewGroup) ((ViewGroup) view.findViewById(R.id.viewCustom)).getChildAt(0);
		assertEquals(4, stack.getChildCount());
		// The name and code fields are the third and fourth children of the stack.
		EditText nameBox = stack.getChildAt(2).findViewById(R.id.editText);
		assertEquals(View.VISIBLE, stack.getChildAt(2).findViewById(R.id.editTextLabel).getVisibility());
		assertEquals(View.GONE, stack.getChildAt(3).findViewById(R.id.editTextLabel).getVisibility());
		// Every text field but the last gets Next, and the last gets Done.
		assertEquals(EditorInfo.IME_ACTION_NEXT, nameBox.getImeOptions() & EditorInfo.IME_MASK_ACTION);
		EditText codeBox = stack.getChildAt(3).findViewById(R.id.editText);
		assertEquals(EditorInfo.IME_ACTION_DONE, codeBox.getImeOptions() & EditorInfo.IME_MASK_ACTION);
		nameBox.setText("Bob");

		click(view.findViewWithTag(1));
		// There is one value per component, in the order given. The progress bar and the checkbox
		// component without rows give null.
		Object[] values = (Object[]) NativeEngine.last("nativeDialogComplete")[3];
		assertEquals(5, values.length);
		assertNull(values[0]);
		assertArrayEquals(new boolean[] { true, false }, (boolean[]) values[1]);
		assertNull(values[2]);
		assertEquals("Bob", values[3]);
		assertEquals("x", values[4]);
	}

	@Test
	public void selectableTableRowAnswersAsButtonOneWhileATextTableIsOneColumn() {
		// Row ids of null and "" make the rows plain text. The table has one column, and its rows
		// take no clicks.
		int id = show(new String[] { "OK" }, new int[] { 5 }, new Component[] { checkboxes(false, new String[] { null, "" }, false, false) }, 0);
		GridView table = view(id).findViewById(R.id.gridSwitches);
		assertEquals(1, table.getNumColumns());
		assertFalse(table.getChildAt(0).hasOnClickListeners());

		ComponentCheckboxes rows = checkboxes(true, new String[] { "music", "sound" }, false, false);
		id = show(new String[] { "OK" }, new int[] { 5 }, new Component[] { rows }, 0);
		GridView grid = view(id).findViewById(R.id.gridSwitches);
		// Selectable rows are text views, not switches.
		assertTrue(grid.getChildAt(1) instanceof TextView && !(grid.getChildAt(1) instanceof Switch));
		click(grid.getChildAt(1));
		Object[] call = NativeEngine.last("nativeDialogComplete");
		// Clicking the second row reports slot -1 with result 1 and closes the dialog. Only that
		// row is marked in the values.
		assertArrayEquals(new Object[] { id, -1, 1 }, new Object[] { call[0], call[1], call[2] });
		assertArrayEquals(new boolean[] { false, true }, (boolean[]) ((Object[]) call[3])[0]);
		assertNull(CommonDialog.getInstance(id));
	}

	@Test
	public void buttonsSetOnAShownDialogAppearWithTheirTextAndAnswer() {
		int id = show(new String[] { "OK" }, new int[] { 5 }, null, 0);
		CommonDialog dialog = CommonDialog.getInstance(id);
		dialog.setButton(2, "Later", 6, true);
		// A button can be set by a string or by a resource id. Setting it on a dialog that is
		// already shown updates it in place.
		dialog.setButton(3, R.string.GenericUI_Cancel, 7, true);
		Button cancel = (Button) view(id).findViewWithTag(3);
		assertEquals(View.VISIBLE, cancel.getVisibility());
		assertEquals(activity.getString(R.string.GenericUI_Cancel), cancel.getText().toString());
		assertEquals("Later", ((Button) view(id).findViewWithTag(2)).getText().toString());
		click(view(id).findViewWithTag(2));
		assertArrayEquals(new Object[] { id, 2, 6, null }, NativeEngine.last("nativeDialogComplete"));
	}

	@Test
	public void messageSetOnAShownDialogWithoutContentAppears() {
		int id = activity.showAlertDialog("Title", null, null, new String[] { "OK" }, new int[] { 5 }, null, 0);
		GameTestSupport.idle();
		assertEquals(View.GONE, view(id).findViewById(R.id.contentScroll).getVisibility());
		CommonDialog.getInstance(id).setMessage("Now");
		// Setting a message makes the content area visible when the dialog was first shown without
		// any content.
		assertEquals(View.VISIBLE, view(id).findViewById(R.id.contentScroll).getVisibility());
		assertEquals("Now", ((TextView) view(id).findViewById(R.id.textMessage)).getText().toString());
	}

	@Test
	public void timeoutAnswersZeroOnceUnlessAnsweredFirst() {
		int id = show(new String[] { "OK" }, new int[] { 5 }, null, 2.5f);
		// With a 2.5 second timeout, nothing is reported by 2.3 seconds. By 2.6 seconds the dialog
		// reports slot 0 with result 0 and closes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
		assertEquals(0, NativeEngine.calls("nativeDialogComplete").size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertArrayEquals(new Object[] { id, 0, 0, null }, NativeEngine.last("nativeDialogComplete"));
		assertNull(CommonDialog.getInstance(id));

		int answered = show(new String[] { "OK" }, new int[] { 5 }, null, 1);
		click(view(answered).findViewWithTag(1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The second dialog has a 1 second timeout but is answered first. Its answer with result 5
		// is the only new call, giving two calls in this test.
		assertEquals(2, NativeEngine.calls("nativeDialogComplete").size());
		assertEquals(5, NativeEngine.last("nativeDialogComplete")[2]);
	}

	@Test
	public void setAlertDialogButtonReachesTheDialogByTheReturnedId() {
		int id = show(new String[] { "A", "B" }, new int[] { 1, 2 }, null, 0);
		activity.setAlertDialogButton(id, 2, false);
		// id + 100 matches no shown dialog, so this call changes nothing.
		activity.setAlertDialogButton(id + 100, 1, false);
		GameTestSupport.idle();
		assertFalse(view(id).findViewWithTag(2).isEnabled());
		assertTrue(view(id).findViewWithTag(1).isEnabled());
		activity.setAlertDialogButton(id, 2, true);
		GameTestSupport.idle();
		assertTrue(view(id).findViewWithTag(2).isEnabled());
	}

	@Test
	public void dialogWaitsForResumeAndClosesAnOpenOverlayFirst() {
		FeralOverlay overlay = activity.getFeralOverlay();
		GameTestSupport.idle();
		overlay.animateOpen(true);
		OverlayTest.settle();
		assertTrue(overlay.isOverlayOpened());
		assertArrayEquals(new Object[] { true }, NativeEngine.last("nativeOverlayUpdated"));

		controller.pause();
		// While the activity is paused, the dialog is not shown yet, and the overlay stays open.
		int id = activity.showAlertDialog(null, "Later", null, new String[] { "OK" }, new int[] { 1 }, null, 0);
		GameTestSupport.idle();
		assertNull(CommonDialog.getInstance(id));
		assertTrue(overlay.isOverlayOpened());
		controller.resume();
		OverlayTest.settle();
		// After resume, the dialog shows and the overlay closes first, which native code hears
		// through nativeOverlayUpdated with false.
		assertTrue(CommonDialog.getInstance(id).getDialog().isShowing());
		assertFalse(overlay.isOverlayOpened());
		assertArrayEquals(new Object[] { false }, NativeEngine.last("nativeOverlayUpdated"));
	}
}

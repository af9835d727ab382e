/*
 * Checks the engine's text input dialog, opened by showTextInputDialog and found under the
 * "text_input" fragment tag. In live mode each edit is forwarded to nativeTextInputUpdate, and
 * hiding the dialog reports nothing. Otherwise the dialog shows a label with Continue and Cancel
 * buttons tagged 1 and 2 and reports through nativeTextInputComplete. It also reports true to
 * nativeOverlayUpdated when shown and false after Continue. Keyboard mode, flags and a maximum
 * length shape the edit field.
 */
package com.belrebex.framework;

import android.app.DialogFragment;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.belrebex.framework.engine.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Text input for the engine, live through native code or as a Continue/Cancel dialog. */
@RunWith(RobolectricTestRunner.class)
public class TextInputTest {
	private ExampleGameActivity activity;

	@Before
	public void start() throws Exception {
		GameTestSupport.installCoreData();
		// The licence is not passed; the dialog is shown directly over the freshly launched
		// activity.
		activity = GameTestSupport.launch().get();
	}

	private DialogFragment show(boolean live, int keyboardMode, int flags, String label, String text, int maxLength) {
		activity.showTextInputDialog(live, keyboardMode, flags, label, text, maxLength);
		GameTestSupport.idle();
		return (DialogFragment) activity.getFragmentManager().findFragmentByTag("text_input");
	}

	private static EditText edit(DialogFragment dialog) {
		return dialog.getDialog().findViewById(R.id.editText);
	}

	private static void click(DialogFragment dialog, int button) {
		// findViewWithTag compares with equals, so the autoboxed Integer finds Continue for 1 and
		// Cancel for 2.
		dialog.getView().findViewWithTag(button).performClick();
		GameTestSupport.idle();
	}

	@Test
	public void liveInputPassesEveryEditThroughNative() {
		DialogFragment dialog = show(true, 1, 0, null, "ab", 0);
		EditText edit = edit(dialog);
		assertEquals("ab", edit.getText().toString());

		edit.append("c");
		// Each update carries old text, new text, start, replaced length and inserted length:
		// appending "c" to "ab" gives 2, 0, 1, and replacing the first character with "XY" gives
		// 0, 1, 2.
		assertArrayEquals(new Object[] { "ab", "abc", 2, 0, 1 }, NativeEngine.last("nativeTextInputUpdate"));
		edit.getText().replace(0, 1, "XY");
		assertArrayEquals(new Object[] { "abc", "XYbc", 0, 1, 2 }, NativeEngine.last("nativeTextInputUpdate"));
		assertEquals("XYbc", edit.getText().toString());

		activity.hideTextInputDialog();
		GameTestSupport.idle();
		assertNull(activity.getFragmentManager().findFragmentByTag("text_input"));
		assertEquals(0, NativeEngine.calls("nativeTextInputComplete").size());
	}

	@Test
	public void liveInputTakesKeyboardFlagsMaxLengthAndClearsOnNewline() {
		DialogFragment first = show(true, 1, 0, null, null, 0);
		// Mode 1 with no flags gives plain text with sentence capitals.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, edit(first).getInputType());
		// A second show replaces the first fragment, whose dialog is then gone; mode 3 gives the
		// number class, and flag 2 adds multi-line.
		DialogFragment dialog = show(true, 3, 2, null, null, 4);
		assertNotSame(first, dialog);
		assertNull(first.getDialog());
		EditText edit = edit(dialog);
		assertEquals(InputType.TYPE_CLASS_NUMBER, edit.getInputType() & InputType.TYPE_MASK_CLASS);
		assertTrue((edit.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);

		// Maximum length 4 cuts "123456" to "1234", and a newline in live mode empties the field.
		edit.setText("123456");
		assertEquals("1234", edit.getText().toString());
		edit.setText("12\n");
		assertEquals("", edit.getText().toString());
	}

	@Test
	public void confirmedEntryReachesNativeAsNotCancelledWithTheEnteredText() {
		// Flag 4 upper-cases the text and maxLength 5 caps it: "Ann" shows as "ANN", and "bobby
		// jones" is sent as "BOBBY".
		DialogFragment dialog = show(false, 1, 4, "Your name", "Ann", 5);
		assertArrayEquals(new Object[] { true }, NativeEngine.last("nativeOverlayUpdated"));
		View view = dialog.getView();
		assertEquals("Your name", ((TextView) view.findViewById(R.id.textMessage)).getText().toString());
		assertEquals(activity.getString(R.string.GenericUI_Continue), ((TextView) view.findViewWithTag(1)).getText().toString());
		assertEquals(activity.getString(R.string.GenericUI_Cancel), ((TextView) view.findViewWithTag(2)).getText().toString());
		EditText input = view.findViewById(R.id.editText);
		assertEquals("ANN", input.getText().toString());

		input.setText("bobby jones");
		click(dialog, 1);
		assertArrayEquals(new Object[] { false, "BOBBY" }, NativeEngine.last("nativeTextInputComplete"));
		assertArrayEquals(new Object[] { false }, NativeEngine.last("nativeOverlayUpdated"));
		assertNull(activity.getFragmentManager().findFragmentByTag("text_input"));
	}

	@Test
	public void cancelKeepsTheFirstTextDoneConfirmsAndHideReportsNothing() {
		DialogFragment dialog = show(false, 1, 0, null, "Ann", 0);
		// With a null label, the text_input_label string is shown instead.
		assertEquals(activity.getString(R.string.text_input_label), ((TextView) dialog.getView().findViewById(R.id.textMessage)).getText().toString());
		edit(dialog).setText("Bob");
		// Cancel reports true with the text the dialog opened with, not the edited "Bob"; the Done
		// action below reports false with the edited text.
		click(dialog, 2);
		assertArrayEquals(new Object[] { true, "Ann" }, NativeEngine.last("nativeTextInputComplete"));

		dialog = show(false, 1, 0, null, "Ann", 0);
		edit(dialog).setText("Cy");
		edit(dialog).onEditorAction(EditorInfo.IME_ACTION_DONE);
		GameTestSupport.idle();
		assertArrayEquals(new Object[] { false, "Cy" }, NativeEngine.last("nativeTextInputComplete"));

		dialog = show(false, 1, 0, null, "Ann", 0);
		// Hiding a non-live dialog sends no completion, so the count stays at the two above.
		activity.hideTextInputDialog();
		GameTestSupport.idle();
		assertNull(dialog.getDialog());
		assertEquals(2, NativeEngine.calls("nativeTextInputComplete").size());
	}
}

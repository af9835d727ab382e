/*
 * A text-entry dialog built on CommonDialog. Callers set the initial text, input type flags and
 * maximum length through the DialogFacade setters, and onStart applies them to the EditText.
 * onCreateView inflates the text box layout and adds Continue and Cancel buttons. The keyboard
 * Done action goes through onButtonClick as if Continue were pressed. onButtonClick copies the
 * typed text into text only on confirm, then tells the listener, so getText returns the initial
 * text until the dialog is confirmed.
 */
package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.belrebex.framework.R;
import com.belrebex.framework.Utilities;

public final class CompatDialog extends CommonDialog
	implements TextView.OnEditorActionListener, DialogController.DialogFacade {

	// Event interface.
	public interface CompatListener {
		/**
		 * Called once per button press, before CommonDialog handles the click. isCancelled is
		 * false only for Continue or the keyboard Done action.
		 */
		void onTextInputComplete(CompatDialog fragment, boolean isCancelled);
	}

	// Internal members ------------------------------------------------------------------------------------------------------------------------------
	private CompatListener listener;
	/**
	 * Holds the initial contents before start. It is replaced by the typed text only on confirm,
	 * so a cancel leaves the earlier value.
	 */
	private String text;
	/**
	 * 0 keeps the layout's own input type. The value is still passed to the case filter when it is
	 * 0.
	 */
	private int inputType;
	/**
	 * 0 or less adds no length filter.
	 */
	private int maxLength;
	private EditText input;
	/**
	 * Makes sure onStart copies text into the box only once.
	 */
	private boolean textShown;

	// CommonDialog overrides ------------------------------------------------------------------------------------------------------------------------
	@Override
	protected final void onButtonClick(int which, int buttonId) {
		// Only the positive button confirms. text is captured before the listener runs so it can
		// read getText().
		final boolean isConfirmed = buttonId == DialogInterface.BUTTON_POSITIVE;
		if (isConfirmed) {
			text = input.getText().toString();
		}
		if (listener != null) {
			listener.onTextInputComplete(this, !isConfirmed);
		}
		super.onButtonClick(which, buttonId);
	}

	// Accessors -------------------------------------------------------------------------------------------------------------------------------------
	public final void setListener(CompatListener inListener) {
		listener = inListener;
	}

	// DialogController.DialogFacade interface -------------------------------------------------------------------------------------------------------
	@Override
	public final void setText(String inTextBoxContents) {
		text = inTextBoxContents;
	}

	@Override
	public final String getText() {
		return text;
	}

	@Override
	public final void setStyleFlags(int flags) {
		inputType = flags;
	}

	@Override
	public final void setMaxLength(int inMaxLength) {
		maxLength = inMaxLength;
	}

	// CommonDialog implementation. ------------------------------------------------------------------------------------------------------------------
	@Override
	protected final void updatePadding() {
		super.updatePadding();
		// Dereferences input, so it needs onCreateView to have run. When isCompact() is true the
		// message becomes the box's hint; otherwise the hint is cleared.
		input.setHint(isCompact() ? getMessage() : null);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// The window does not resize for the keyboard, and the keyboard is asked to show whenever
		// the window gets focus.
		dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_NOTHING |
				LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		return dialog;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.alert_textbox, container, false);
		// The custom view and buttons are registered before super.onCreateView is called at the
		// end, and its view is the one returned.
		setCustomView(view);

		// Slot 1 holds the positive Continue and slot 2 the negative Cancel. onButtonClick tells
		// them apart by the DialogInterface id, not by slot.
		setButton(1, R.string.GenericUI_Continue, DialogInterface.BUTTON_POSITIVE, true);
		setButton(2, R.string.GenericUI_Cancel, DialogInterface.BUTTON_NEGATIVE, true);

		// Hide the label of the layout.
		view.findViewById(R.id.editTextLabel).setVisibility(View.GONE);

		input = (EditText) view.findViewById(R.id.editText);
		// OR-ing keeps the existing IME options and adds Done, which onEditorAction handles.
		input.setImeOptions(input.getImeOptions() | EditorInfo.IME_ACTION_DONE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			input.setShowSoftInputOnFocus(true);
		}
		input.setOnEditorActionListener(this);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	// TextView.OnEditorActionListener interface. ----------------------------------------------------------------------------------------------------
	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			// No real button was pressed, so which is 0. This takes the same path as Continue: the
			// text is captured and the listener is told it was confirmed.
			onButtonClick(0, DialogInterface.BUTTON_POSITIVE);
			return true;
		}
		// Returning false leaves other editor actions to the EditText's default handling.
		return false;
	}

	// Fragment implementation. ----------------------------------------------------------------------------------------------------------------------
	@Override
	public final void onStart() {
		super.onStart();
		if (inputType != 0) {
			input.setInputType(inputType);
		}

		InputFilter [] filters;
		if (maxLength > 0) {
			// Example: with maxLength 8, a ninth character is dropped by the length filter, and
			// the case filter then applies inputType's rules.
			filters = new InputFilter[] { new InputFilter.LengthFilter(maxLength), new Utilities.CaseFilteringInputFilter(inputType) };
		} else {
			filters = new InputFilter[] { new Utilities.CaseFilteringInputFilter(inputType) };
		}
		input.setFilters(filters);

		// Set after the filters so the initial text also passes through them, for example it is
		// cut to maxLength. Only the first start sets it, so text typed before the app left the
		// screen is kept when it returns.
		if (!textShown) {
			input.setText(text);
			textShown = true;
		}
		// Selecting everything lets the first keystroke replace the initial text.
		input.requestFocus();
		input.selectAll();
	}
}

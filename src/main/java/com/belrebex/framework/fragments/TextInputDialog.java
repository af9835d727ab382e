/*
 * Captures keyboard input through a zero-size dialog that holds one EditText, forces the keyboard
 * open and routes every key event to that field. The text field holds the value. onTextChanged
 * updates it, passing it through the optional filter. afterTextChanged then rewrites the EditText
 * whenever the two differ, so the filter decides what is shown. Any touch, loss of window focus or
 * editor action dismisses the dialog. Input type, max length and initial text are applied in
 * onStart, so they must be set before showing. The dialog does not extend BaseDialogFragment, so
 * it never waits in that class's queue.
 */
package com.belrebex.framework.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.R;

public final class TextInputDialog extends DialogFragment implements TextWatcher, TextView.OnEditorActionListener, DialogController.DialogFacade {

	public interface TextFilter {
		/**
		 * Receives the stored text, the field's new full content and the change range, and returns
		 * the value to store. A null return is stored as empty.
		 */
		String filter(CharSequence text, CharSequence newText, int start, int before, int count);
	}

	private TextFilter filter;
	private boolean clearOnNewline;
	private int inputType;
	private int maxLength;
	private EditText editText;
	private String text;

	@SuppressLint("InflateParams")
	private View createInputView() {
		return getActivity().getLayoutInflater().inflate(R.layout.fragment_feral_text_live_input, null);
	}

	public final void setFilter(final TextFilter filter) {
		this.filter = filter;
	}

	@Override
	public final void setText(String text) {
		this.text = text;
	}

	@Override
	public final String getText() {
		return text;
	}

	@Override
	public final void setStyleFlags(int inputType) {
		this.inputType = inputType;
	}

	@Override
	public final void afterTextChanged(final Editable editable) {
		// Example: with clearOnNewline set, typing a newline after "abc" makes the stored text
		// empty, and the block below clears the field.
		if (editable.length() > 0 && clearOnNewline && editable.charAt(editable.length() - 1) == '\n') {
			text = "";
		}

		// The listener is detached during setText so the rewrite does not call back into these
		// callbacks. The cursor is then moved to the end.
		if (!text.contentEquals(editable.toString())) {
			editText.removeTextChangedListener(this);
			editText.setText(text);
			editText.setSelection(editText.getText().length());
			editText.addTextChangedListener(this);
		}
	}

	public final void enableClearOnNewline() {
		clearOnNewline = true;
	}

	/**
	 * Zero or less means no limit.
	 */
	@Override
	public final void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	@Override
	public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity()) {
			@Override
			public final boolean dispatchKeyEvent(KeyEvent event) {
				if (editText != null) {
					// Every key goes to the EditText, whichever view holds focus in the window.
					return editText.dispatchKeyEvent(event);
				} else {
					return super.dispatchKeyEvent(event);
				}
			}

			@Override
			public final boolean dispatchTouchEvent(MotionEvent ev) {
				// Any touch hides the keyboard and closes the dialog.
				InputMethodManager inputMgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputMgr != null) {
					inputMgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					dismiss();
				}
				return true;
			}

			@Override
			public final void onWindowFocusChanged(final boolean hasFocus) {
				super.onWindowFocusChanged(hasFocus);
				if (!hasFocus) {
					// Losing focus hides the keyboard and closes the dialog.
					InputMethodManager inputMgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (inputMgr != null) {
						inputMgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					}
					dismiss();
				}
			}
		};

		View root = createInputView();
		editText = (EditText)root.findViewById(R.id.editText);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// setShowSoftInputOnFocus is only available from API 21
			editText.setShowSoftInputOnFocus(true);
		}

		dialog.setContentView(root);
		Window window = dialog.getWindow();
		if (window != null) {
			// Zero size keeps the window out of sight. Always-visible input state opens the
			// keyboard, adjust-nothing leaves the layout unchanged, and dimAmount 0 keeps the
			// activity from darkening.
			window.setLayout(0, 0);
			int systemUiFlags = ((FeralGameActivity) getActivity()).getSystemUiFlags();
			window.getDecorView().setSystemUiVisibility(systemUiFlags);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			window.getAttributes().dimAmount = 0.0f;
		}

		((FeralGameActivity)getActivity()).addDialogFocus(true);
		return dialog;
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		// Lowers the dialog focus count raised in onCreateDialog. It is skipped when the fragment
		// is already detached from its activity.
		super.onDismiss(dialog);
		if (getActivity() != null) {
			((FeralGameActivity) getActivity()).addDialogFocus(false);
		}
	}

	@Override
	public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
		dismiss();
		// Returning false leaves the action to the editor's default handling after dismissal.
		return false;
	}

	@Override
	public final void onStart() {
		super.onStart();

		// Zero keeps the layout's input type. Without the multi-line flag the field is limited to
		// one line.
		if (inputType != 0) {
			editText.setInputType(inputType);
			if ((inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0) {
				editText.setMaxLines(1);
			}
		}

		if (maxLength > 0) {
			// Replaces any filters from the layout with a single length filter.
			final InputFilter[] filterArray = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(maxLength);
			editText.setFilters(filterArray);
		}

		if (text == null) {
			// Makes text non-null before afterTextChanged compares it with the field.
			text = "";
		}

		editText.setText(text);
		editText.setEnabled(true);
		editText.requestFocus();
		editText.setSelection(editText.getText().length());
		// Listeners are added after the initial setText, so loading the text does not trigger the
		// callbacks.
		editText.addTextChangedListener(this);
		editText.setOnEditorActionListener(this);
	}

	@Override
	public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		if (filter != null) {
			// start, before and count are passed on as onTextChanged received them.
			text = filter.filter(text, s, start, before, count);
		} else {
			text = s.toString();
		}

		if (text == null) {
			text = "";
		}
	}

}

/*
 * A dialog that asks for email and password. showLogin stores the listener and an optional
 * prefilled email, then shows it. The login button is disabled in onStart, and afterTextChanged
 * enables it only while both fields are non-empty. A positive click only sets confirmed. The
 * result is reported from onDismiss, so the listener hears once per dismissal whichever way the
 * dialog closes. It reads the values through getEmail and getPassword, which read the live fields.
 */
package com.belrebex.framework.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.R;

public final class LoginDialog extends BaseDialogFragment
	implements DialogInterface.OnClickListener, TextWatcher {

	// Event interface.
	public interface LoginListener {
		/**
		 * isConfirmed is true only if the login button was pressed before the dismissal. Every
		 * other way of closing reports false.
		 */
		void onLoginResult(LoginDialog fragment, boolean isConfirmed);
	}

	// Static ----------------------------------------------------------------------------------------------------------------------------------------
	public static LoginDialog showLogin(FragmentManager fragmentManager, LoginListener listener,
			String initialEmail) {
		LoginDialog dialog = new LoginDialog();
		dialog.setInitialEmail(initialEmail);
		dialog.setListener(listener);
		// The fragment is added under this tag.
		dialog.show(fragmentManager, "feralnet_login");
		return dialog;
	}

	// Internal members ------------------------------------------------------------------------------------------------------------------------------
	private LoginListener listener;
	private EditText emailField;
	private EditText passwordField;
	private Button loginButton;
	private boolean confirmed;
	/**
	 * null or empty leaves the email field blank.
	 */
	private String initialEmail;

	// Accessors -------------------------------------------------------------------------------------------------------------------------------------
	private void setListener(LoginListener inListener) {
		listener = inListener;
	}

	private void setInitialEmail(String inEmail) {
		initialEmail = inEmail;
	}

	/**
	 * Reads the field directly, so it is valid only once onCreateDialog has built the view, which
	 * is still the case inside onLoginResult.
	 */
	public final String getEmail() {
		return emailField.getText().toString();
	}

	public final String getPassword() {
		return passwordField.getText().toString();
	}

	// Dialog implementation ------------------------------------------------------------------------------------------------------------------------
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		// The dialog from the superclass is discarded and replaced by the AlertDialog built below.
		super.onCreateDialog(savedInstanceState);

		View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_feral_net_login, null);

		emailField = (EditText)view.findViewById(R.id.editEmail);
		passwordField = (EditText)view.findViewById(R.id.editPassword);

		// negative by default
		confirmed = false;
		if(initialEmail != null && !initialEmail.isEmpty()) {
			emailField.setText(initialEmail);
		}

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
			.setView(view)
			.setPositiveButton(R.string.Startup_LoginSheetLoginButton, this)
			.setNegativeButton(R.string.GenericUI_Cancel, this)
			.create();
		// Touching outside the dialog does not dismiss it. Only the buttons or other dismiss paths
		// close it.
		dialog.setCanceledOnTouchOutside(false);

		// Casts the host, so this dialog must be shown from a FeralGameActivity.
		int visibilityFlags = ((FeralGameActivity)getActivity()).getSystemUiFlags();
		dialog.getWindow().getDecorView().setSystemUiVisibility(visibilityFlags);
		dialog.getWindow().setSoftInputMode(
				android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
						| android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		// The watchers are attached after the prefill. afterTextChanged uses loginButton, which is
		// assigned only later in onStart.
		emailField.addTextChangedListener(this);
		passwordField.addTextChangedListener(this);

		return dialog;
	}

	@Override
	public final void onStart() {
		super.onStart();

		AlertDialog dialog = (AlertDialog)getDialog();
		// AlertDialog creates its buttons only when it is shown, so the lookup happens here and
		// not in onCreateDialog.
		loginButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		// Starts disabled even with a prefilled email, because the password starts empty.
		loginButton.setEnabled(false);
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		if(listener != null) {
			// The listener runs before super.onDismiss, while both fields can still be read.
			listener.onLoginResult(this, confirmed);
		}
		super.onDismiss(dialog);
	}

	// DialogInterface.OnClickListener interface ----------------------------------------------------------------------------------------------------
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// AlertDialog dismisses itself after a button click, and onDismiss then reports this flag.
		if(which == DialogInterface.BUTTON_POSITIVE) {
			confirmed = true;
		}
	}

	// TextWatcher interface ------------------------------------------------------------------------------------------------------------------------
	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public final void onTextChanged(CharSequence s, final int start, final int before, final int count) {}

	@Override
	public final void afterTextChanged(Editable s) {
		// Example: email "a@b" with an empty password gives false, so the button stays disabled.
		boolean isEnabled = !emailField.getText().toString().isEmpty() && !passwordField.getText().toString().isEmpty();
		loginButton.setEnabled(isEnabled);
	}
}

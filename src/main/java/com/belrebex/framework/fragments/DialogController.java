/*
 * Builds one dialog behind the DialogFacade interface and forwards text, show, dismiss and
 * listener calls to it. The constructor picks a TextInputDialog when forTextInput is true and a
 * CompatDialog otherwise. Both then get the same setup: input-type bits from computeFlags, the
 * maximum length and any starting text. The chosen dialog stays fixed for the controller's life,
 * so setListener checks its runtime type to decide which of the two listeners to attach.
 */
package com.belrebex.framework.fragments;

import android.app.FragmentManager;
import android.text.InputType;

public final class DialogController {

	// Maps the dialog type and flag bits to the dialog's style flags
	static int computeFlags(int dialogType, int dialogFlags)
	{
		int flags;
		// Dialog types other than 2 to 5 take the default text branch. For example, type 0 with
		// flags 0 gives TYPE_CLASS_TEXT | CAP_SENTENCES, and flags 4 adds CAP_CHARACTERS on top
		// unless bit 8 is also set.
		switch (dialogType) {
			case 2:
				flags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
				break;
			case 3:
				flags = InputType.TYPE_CLASS_NUMBER;
				break;
			case 4:
				flags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
				break;
			case 5:
				flags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
				break;
			default:
				flags = InputType.TYPE_CLASS_TEXT;
				if ((dialogFlags & 4) != 0)
					flags |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
				if ((dialogFlags & 8) == 0)
					flags |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
				break;
		}

		// Bit 1 or bit 2 turns on multi-line for every dialog type, including the number and
		// password branches.
		if ((dialogFlags & 3) != 0)
			flags |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;

		if ((dialogFlags & 2) != 0) {
			flags |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			flags |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
		}

		return flags;
	}

	private final DialogFacade dialog;

	public DialogController(boolean forTextInput, int dialogType, int dialogFlags, String dialogLabel, String text, int maxLength) {
		final DialogFacade dialog;
		if (forTextInput) {
			final TextInputDialog inputDialog = new TextInputDialog();

			dialog = inputDialog;

			// Bit 2 of dialogFlags also sets NO_SUGGESTIONS and VISIBLE_PASSWORD in computeFlags, so
			// both react to the same bit.
			if ((dialogFlags & 2) != 0)
				inputDialog.enableClearOnNewline();
		} else {
			final CompatDialog messageDialog = new CompatDialog();

			dialog = messageDialog;

			// Only the message dialog receives dialogLabel; the text input branch does not use it.
			messageDialog.setMessage(dialogLabel);
		}

		dialog.setStyleFlags(computeFlags(dialogType, dialogFlags));
		dialog.setMaxLength(maxLength);
		if (text != null)
			dialog.setText(text);

		this.dialog = dialog;
	}

	public final String getInputText() {
		return dialog.getText();
	}

	public final void showDialog(FragmentManager fragmentManager, String tag) {
		dialog.show(fragmentManager, tag);
	}

	public final void setListener(TextInputDialog.TextFilter textListener, CompatDialog.CompatListener genericListener) {
		// Only the listener that matches the dialog chosen in the constructor is attached; the
		// other argument is ignored.
		if (dialog instanceof TextInputDialog)
			((TextInputDialog) dialog).setFilter(textListener);
		else
			((CompatDialog) dialog).setListener(genericListener);
	}

	public final void dismissDialog() {
		dialog.dismiss();
	}

	public interface DialogFacade {
		void setText(String text);
		String getText();

		void setStyleFlags(int flags);
		void setMaxLength(int maxLength);

		void dismiss();
		void show(FragmentManager fragmentManager, String tag);
	}
}

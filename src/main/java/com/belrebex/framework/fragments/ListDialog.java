/*
 * Shows a caller-chosen layout as a dialog whose buttons are the clickable direct children of the
 * view with id buttonsContainer. A click on a child with a String tag is passed to the listener
 * together with requestCode. The dialog dismisses only when the listener returns false. The
 * layout, listener, request code, window mode and splash animation are all read when the dialog is
 * created or started, so they must be set before show.
 */
package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.belrebex.framework.R;

public final class ListDialog extends BaseDialogFragment implements View.OnClickListener {

	public interface OnButtonClickListener {
		boolean onButtonClick(int requestCode, String buttonTag);
	}

	/**
	 * Inflated as-is in onCreateView. It must be a valid layout id.
	 */
	private int layoutRes;
	private OnButtonClickListener listener;
	private int requestCode;
	private boolean fullscreenWindow;
	private boolean splashAnimation;

	public ListDialog() {
	}

	public void setLayoutRes(int layoutRes) {
		this.layoutRes = layoutRes;
	}

	public void setListener(ListDialog.OnButtonClickListener listener) {
		this.listener = listener;
	}

	public void setFullscreenWindow(boolean fullscreen) {
		fullscreenWindow = fullscreen;
	}

	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

	public void setSplashAnimation(boolean splashAnimation) {
		this.splashAnimation = splashAnimation;
	}

	@Override
	public void onClick(View view) {
		// Stays open when there is no listener or the clicked view's tag is not a String.
		boolean dismiss = false;

		if (listener != null) {
			if (view.getTag() instanceof String) {
				// A listener returns true to keep the dialog open.
				dismiss = !listener.onButtonClick(requestCode, (String)view.getTag());
			}
		}

		if (dismiss) {
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Reads only this class's own fullscreenWindow, not the base class's fullscreen setting.
		int theme = fullscreenWindow ? R.style.feralAppTheme : R.style.feralDialogTheme;
		Dialog dialog = new Dialog(getActivity(), theme);
		Window window = dialog.getWindow();
		if (window != null) {
			int flags = 0;
			window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
			window.setGravity(Gravity.CENTER);
			if (fullscreenWindow) {
				window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				// In full-screen mode the window fills the parent and hides the status bar.
				// Otherwise flags is 0, and setFlags(0, 0) changes nothing.
				flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
			} else {
				window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			window.setFlags(flags, flags);
		}
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layoutView = inflater.inflate(layoutRes, container, false);
		if (layoutView != null) {
			ViewGroup buttonsContainer = (ViewGroup)layoutView.findViewById(R.id.buttonsContainer);
			if (buttonsContainer != null) {
				int buttonCount = buttonsContainer.getChildCount();
				for (int i = 0; i < buttonCount; ++i) {
					View childView = buttonsContainer.getChildAt(i);
					// Only direct, clickable children are wired. Nested views inside them get no
					// listener from here.
					if (childView.isClickable()) {
						childView.setOnClickListener(this);
					}
				}
			}
		}
		return layoutView;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (splashAnimation) {
			Window window = getDialog().getWindow();
			if (window != null) {
				// Applies the splash style as window animations only when requested; otherwise the
				// theme's default is kept.
				window.setWindowAnimations(R.style.feralSplashTheme);
			}
		}
	}

}

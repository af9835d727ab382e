/*
 * Shows a splash screen in its own dialog window. showLoading creates the dialog, picks a theme (0
 * falls back to the default splash theme) and calls allowDirectShow so the base class does not
 * queue it. It then shows the dialog at once under the tag "Loading". The window flags let touches
 * and focus pass to the activity and keep the screen on. The logo and background come from the
 * theme's LoadingScreen attributes and fall back to the layout's own when unset. The same theme
 * also serves as the window animation style on start.
 */
package com.belrebex.framework.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belrebex.framework.R;

/**
 * Full-screen splash dialog that takes no touches or focus.
 */

public final class LoadingDialog extends BaseDialogFragment {

	/**
	 * Used both as the dialog theme and as the window animation style.
	 */
	private int themeRes;

	public static LoadingDialog showLoading(final Activity owner, int theme) {
		LoadingDialog loadingDialog = new LoadingDialog();
		loadingDialog.themeRes = theme != 0 ? theme : R.style.feralSplashTheme;
		// Without this, show would sit in the base class's queue until showPending runs.
		loadingDialog.allowDirectShow();
		loadingDialog.show(owner.getFragmentManager(), "Loading");
		return loadingDialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), themeRes);
		Window window = dialog.getWindow();
		if (window != null) {
			window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
			window.setBackgroundDrawableResource(R.drawable.transparentFull);
			// Not touchable combined with not touch-modal lets every touch reach the window
			// underneath. Not focusable leaves key input with the activity.
			int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			window.setFlags(flags, flags);
		}
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Resolved against the dialog's context, so the values come from themeRes.
		TypedArray styleAttrs = getDialog().getContext().obtainStyledAttributes(R.styleable.LoadingScreen);
		Drawable logo = styleAttrs.getDrawable(R.styleable.LoadingScreen_splashLogo);
		Drawable background = styleAttrs.getDrawable(R.styleable.LoadingScreen_splashBackground);
		// The drawables are already read, so the array can be returned to the pool.
		styleAttrs.recycle();

		final View layoutView = inflater.inflate(R.layout.fragment_feral_loading_screen, container, false);

		if (logo != null) {
			ImageView splashLogo = (ImageView) layoutView.findViewById(R.id.splashLogo);
			splashLogo.setImageDrawable(logo);
		}

		if (background != null) {
			layoutView.setBackground(background);
		}

		return layoutView;
	}

	@Override
	public void onStart() {
		super.onStart();
		final Dialog dialog = getDialog();
		if (dialog != null) {
			Window window = dialog.getWindow();
			if (window != null) {
				window.setWindowAnimations(themeRes);
			}
		}
	}

}

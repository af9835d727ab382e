/*
 * Holds dialogs back until the activity allows them to appear. Before showPending runs, show()
 * only queues the dialog in a static list shared by all subclasses, and dismiss() of a queued
 * dialog just takes it off that list. After showPending, or for a dialog that called
 * allowDirectShow, both calls go straight to the framework. On start, the dialog copies the host
 * activity's system UI flags onto its own window and listens for visibility changes. When the
 * navigation bar appears, it puts those flags back.
 */
package com.belrebex.framework.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.belrebex.framework.FeralGameActivity;

import java.util.LinkedList;

public abstract class BaseDialogFragment extends DialogFragment implements View.OnSystemUiVisibilityChangeListener {

	/**
	 * Static and shared by every subclass. showPending sets it, and no code here clears it, so
	 * after the first drain every show and dismiss goes straight to the framework.
	 */
	private static boolean sPendingShow;
	/**
	 * Deferred dialogs in call order. The manager and tag passed to the deferred show are not
	 * kept: showPending uses the activity's manager and a null tag.
	 */
	private static LinkedList<BaseDialogFragment> pendingDialogs = new LinkedList<>();

	private boolean shownDirectly = false;

	private View decorView;
	private int systemUiFlags;

	private boolean restoringUi;
	private boolean fullscreen = false;

	public static void showPending(Activity activity) {
		// Set before draining so each show below reaches super instead of re-queuing. Example: if
		// A then B were queued, A is shown first, then B.
		sPendingShow = true;
		final FragmentManager fm = activity.getFragmentManager();
		while (!pendingDialogs.isEmpty()) {
			BaseDialogFragment f = pendingDialogs.pop();
			f.show(fm, null);
		}
	}

	protected final void setFullscreen(boolean fullscreen) {
		this.fullscreen = fullscreen;
	}

	@Override
	public void dismiss() {
		// A dialog still in the queue was never added to a manager, so removing it from the queue
		// is all dismissal needs. remove does nothing if it is not queued.
		if (sPendingShow || shownDirectly) {
			super.dismiss();
		} else {
			pendingDialogs.remove(this);
		}
	}

	protected final void allowDirectShow() {
		shownDirectly = true;
	}

	protected final boolean isFullscreen() {
		return fullscreen;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Passing null discards any saved state, which matches onSaveInstanceState clearing
		// outState. Because the dialog is not cancelable, Back and outside touches do not dismiss
		// it.
		super.onCreate(null);
		setCancelable(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// No state is saved for these dialogs.
		outState.clear();
	}

	@Override
	public void onStart() {
		super.onStart();
		final Dialog dialog = getDialog();

		if (dialog != null) {
			final Window window = dialog.getWindow();
			if (window != null) {
				decorView = window.getDecorView();
				// The cast requires the host to be a FeralGameActivity. The flags are stored
				// because the delayed restore below applies them again.
				systemUiFlags = ((FeralGameActivity)getActivity()).getSystemUiFlags();
				decorView.setSystemUiVisibility(systemUiFlags);
				decorView.setOnSystemUiVisibilityChangeListener(this);

				WindowManager.LayoutParams attributes = window.getAttributes();
				int softInputMode = 0;
				if (attributes != null) {
					softInputMode = attributes.softInputMode;
				}
				// Keeps the existing soft input bits and adds adjust-resize, so the window shrinks
				// when the keyboard appears.
				window.setSoftInputMode(softInputMode | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}
		}

		restoringUi = false;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onSystemUiVisibilityChange(int visibility) {
		// The navigation bar was revealed: restore the system UI flags after a delay.
		if (!restoringUi && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
			// Only one restore is pending at a time. Further callbacks within the 500 ms window
			// are ignored until run() clears the guard.
			restoringUi = true;
			decorView.postDelayed(new Runnable() {
				@Override
				public void run() {
					decorView.setSystemUiVisibility(systemUiFlags);
					restoringUi = false;
				}
			}, 500);
		}
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		if (sPendingShow || shownDirectly) {
			super.show(manager, tag);
		} else {
			// The manager and tag given here are dropped. The dialog waits for showPending.
			pendingDialogs.addLast(this);
		}
	}
}

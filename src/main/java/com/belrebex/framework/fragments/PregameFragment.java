/*
 * A full-screen start screen shown before play. It shows download status and progress from a
 * DownloadStatus, a Play button once the download is complete, an autoplay toggle and a login
 * area. The setters must be called before show. onStart resets the login and completion flags,
 * reads the downloader (no downloader counts as complete) and tries a login with the saved email.
 * Login results arrive through onNetStatusChanged, and attempts go out through the listener's
 * attemptLogin. The screen closes on Play or when canAutoDismiss holds. dismiss reports the toggle
 * and slides the view off screen before the real dismissal. View changes are posted to the UI
 * thread with runOnUiThread.
 */
package com.belrebex.framework.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.R;
import com.belrebex.framework.downloader.DownloadStatus;

public final class PregameFragment extends BaseDialogFragment
	implements View.OnClickListener, LoginDialog.LoginListener {

	// Event interface.
	public interface PregameListener {
		void onAutoPlayChanged(boolean isAutoplay);

		String getSavedEmail();

		boolean attemptLogin(String email, String password);
	}

	// Internal members ------------------------------------------------------------------------------------------------------------------------------
	private PregameListener listener;
	/**
	 * null counts as a completed download in onStart.
	 */
	private DownloadStatus downloader;
	private View rootView;
	private TextView statusLabel;
	private ProgressBar downloadProgress;
	private Button playButton;
	private String title;
	/**
	 * The distance dismiss slides the view to the left.
	 */
	private int screenWidth;
	private boolean autoPlayDefault;
	private boolean autoPlayPreferred;
	private boolean completed;
	private boolean loggedOn;
	/**
	 * Set while an attempt is pending, so retryLogin and onLoginResult do not start a second one.
	 */
	private boolean loginInProgress;
	private String email;

	// Internal implementation
	// ------------------------------------------------------------------------------------------------------------------------------
	private void close() {
		dismiss();
	}

	private void setProgress(final float value) {
		if (downloadProgress != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// value runs from 0 to 1. Example: 0.425 becomes 42.5 and rounds to 43.
					downloadProgress.setProgress(Math.round(value * 100.0f));
				}
			});
		}
	}

	/**
	 * 1 shows the login buttons, 2 the logged-on panel and 3 the progress panel; any other value
	 * hides all three. Unlike the other updaters it does not check rootView, so it needs
	 * onCreateDialog to have run.
	 */
	private void setNetState(final int state) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View loggedOn = rootView.findViewById(R.id.layoutFeralNetLoggedOn);
				View buttons = rootView.findViewById(R.id.layoutFeralNetButtons);
				View progress = rootView.findViewById(R.id.layoutFeralNetProgress);

				switch (state) {
					case 1: {
						progress.setVisibility(View.GONE);
						buttons.setVisibility(View.VISIBLE);
						loggedOn.setVisibility(View.GONE);
						break;
					}
					case 2: {
						progress.setVisibility(View.GONE);
						buttons.setVisibility(View.GONE);
						loggedOn.setVisibility(View.VISIBLE);
						break;
					}
					case 3: {
						progress.setVisibility(View.VISIBLE);
						buttons.setVisibility(View.GONE);
						loggedOn.setVisibility(View.GONE);
						break;
					}
					default: {
						progress.setVisibility(View.GONE);
						buttons.setVisibility(View.GONE);
						loggedOn.setVisibility(View.GONE);
						break;
					}
				}
			}
		});
	}

	private void setDownloadState(final int state) {
		// Before the view exists only the completion flag below is updated.
		if (rootView != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int statusRes = R.string.state_unknown;
					switch (state) {
						case 1: {
							statusRes = R.string.state_idle;
							downloadProgress.setVisibility(View.INVISIBLE);
							break;
						}
						case 2: {
							statusRes = R.string.state_connecting;
							downloadProgress.setVisibility(View.VISIBLE);
							downloadProgress.setIndeterminate(true);
							break;
						}
						case 3: {
							statusRes = R.string.state_downloading;
							downloadProgress.setVisibility(View.VISIBLE);
							downloadProgress.setIndeterminate(false);
							break;
						}
						case 5: {
							statusRes = R.string.state_completed;
							downloadProgress.setVisibility(View.INVISIBLE);
							break;
						}
						case 7: {
							statusRes = R.string.state_failed_unlicensed;
							downloadProgress.setVisibility(View.INVISIBLE);
							break;
						}
						case 4: {
							statusRes = R.string.state_paused_by_request;
							downloadProgress.setVisibility(View.INVISIBLE);
							break;
						}
						case 6: {
							statusRes = R.string.state_paused_network_setup_failure;
							downloadProgress.setVisibility(View.INVISIBLE);
							break;
						}
						default:
							downloadProgress.setVisibility(View.INVISIBLE);
							break;
					}

					statusLabel.setText("[LOCALISE] " + getResources().getString(statusRes));
					// Play is visible only in state 5, which is the completed state.
					playButton.setVisibility(state == 5 ? View.VISIBLE : View.INVISIBLE);
				}
			});
		}

		// completed is updated even when the view does not exist yet. The close check relies on
		// canAutoDismiss, which requires completed.
		completed = (state == 5);
		// Checked on every state change, so completion can close the screen once autoplay is
		// preferred and the user is logged on.
		if (canAutoDismiss()) {
			close();
		}
	}

	private void setEmail(String inEmail) {
		email = inEmail;
	}

	private boolean canAutoDismiss() {
		// Auto-dismiss needs all of these: autoplay preferred but not the default, download
		// completed, and logged on.
		return !autoPlayDefault && autoPlayPreferred && completed && loggedOn;
	}

	private void retryLogin() {
		// Does nothing while logged on or while an attempt is pending. With a saved email it marks
		// an attempt as pending, shows the progress state and waits for onNetStatusChanged.
		// Without one it shows the login buttons and hides Retry.
		if (!loggedOn && !loginInProgress) {
			String savedEmail = listener.getSavedEmail();
			if (savedEmail != null && !savedEmail.isEmpty()) {
				loginInProgress = true;
				setEmail(savedEmail);
				setNetState(3);
			} else {
				setNetState(1);
				setRetryVisible(false);
			}
		}
	}

	private void openLoginDialog() {
		// Passes the last email, so the login dialog opens prefilled.
		LoginDialog.showLogin(getFragmentManager(), this, email);
	}

	private void setRetryVisible(final boolean state) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				rootView.findViewById(R.id.btnFeralNetRetry).setVisibility(state ? View.VISIBLE : View.GONE);
			}
		});
	}

	// Net status updates
	// ------------------------------------------------------------------------------------------------------------------
	public void onNetStatusChanged(int status, String message) {
		loginInProgress = false;
		// Status 0 means logged on. Statuses 1 and 3 mean logged off, and 3 also shows Retry. Any
		// other status clears the flags without changing the view. Example: status 3 shows the
		// login buttons with Retry.
		loggedOn = status == 0;
		switch (status) {
			case 3:
			case 1:
				loggedOn = false;
				setNetState(1);
				setRetryVisible(status == 3);
				break;
			case 0:
				loggedOn = true;
				setNetState(2);
				break;
		}

		if (loggedOn && canAutoDismiss()) {
			close();
		}
	}

	// Transient configuration API // set methods are expected to have to be
	// called before show().
	// ------------------------------------------------------------------------------------------------------------------------------
	public void setDownloader(DownloadStatus inDownloader) {
		downloader = inDownloader;
	}

	public void setListener(PregameListener inListener) {
		listener = inListener;
	}

	public void setTitle(String inTitle) {
		title = inTitle;
	}

	public void setAutoPlayDefault(boolean default_) {
		autoPlayDefault = default_;
	}

	public void setAutoPlayPreferred(boolean preferred) {
		autoPlayPreferred = preferred;
	}

	@Override
	public void dismiss() {
		// The window stops taking focus for the length of the exit animation.
		getDialog().getWindow().setFlags(LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_ALT_FOCUSABLE_IM,
				LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		ToggleButton autoButton = (ToggleButton) rootView.findViewById(R.id.btnAutoPlay);
		// Reports the toggle on every dismissal, so the listener must be set by then.
		listener.onAutoPlayChanged(autoButton.isChecked());

		// A 500 ms slide to the left by the screen width. DismissAnimatorListener does the real
		// dismissal when the slide ends.
		rootView.animate().setListener(new DismissAnimatorListener()).setDuration(500).translationX(-screenWidth);
	}

	// LoginDialog.LoginListener interface ----------------------------------------------------------------------------------------------------------
	@Override
	public final void onLoginResult(LoginDialog fragment, boolean isConfirmed) {
		// Ignored while logged on or while an attempt is pending. The progress state is shown only
		// if attemptLogin returns true; otherwise the view is left as it was.
		if (isConfirmed && !loggedOn && !loginInProgress) {
			setEmail(fragment.getEmail());
			if (listener.attemptLogin(email, fragment.getPassword())) {
				loginInProgress = true;
				setNetState(3);
			}
		}
	}

	// View.OnClickListener interface. // -------------------------------------------------------------------------------------------------------------
	@Override
	public void onClick(View v) {
		// Clicks on other registered views have no branch here and do nothing. The toggle's state
		// is read only in dismiss.
		int vid = v.getId();
		if (vid == R.id.btnPlay) {
			close();
		} else if (vid == R.id.btnFeralNetLogin) {
			openLoginDialog();
		} else if (vid == R.id.btnFeralNetRetry) {
			retryLogin();
		}
	}

	// Dialog implementation
	// ------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The superclass dialog is discarded and replaced by the full-screen one built below.
		super.onCreateDialog(savedInstanceState);

		// Inflate the dialog view layout
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View view = inflater.inflate(R.layout.fragment_feral_pregame_ui, null);
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);

		// FLAG_NOT_TOUCH_MODAL lets touches outside this window reach the windows behind it.
		dialog.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_KEEP_SCREEN_ON
				| LayoutParams.FLAG_NOT_TOUCH_MODAL, LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_KEEP_SCREEN_ON

				| LayoutParams.FLAG_NOT_TOUCH_MODAL);

		int visibilityFlags = ((FeralGameActivity) getActivity()).getSystemUiFlags();
		dialog.getWindow().getDecorView().setSystemUiVisibility(visibilityFlags);
		dialog.setContentView(view);

		// cheap way to find the screen width
		Point screenSize = new Point();
		dialog.getWindow().getWindowManager().getDefaultDisplay().getSize(screenSize);
		screenWidth = screenSize.x;
		rootView = view; // A handle to the root view

		if (title != null && !title.isEmpty()) {
			TextView titleLabel = (TextView) rootView.findViewById(R.id.labelTitle);
			titleLabel.setText(title);
		}

		// Find and cache the progress bar
		downloadProgress = (ProgressBar) rootView.findViewById(R.id.progressBarDownload);
		downloadProgress.setMax(100);
		downloadProgress.setProgress(0);

		// Cache the status label
		statusLabel = (TextView) rootView.findViewById(R.id.labelProgressBarDownload);

		// Cache the Play button
		playButton = (Button) rootView.findViewById(R.id.btnPlay);
		playButton.setVisibility(View.INVISIBLE);

		// Cache the toggle button, and ensure it gets set according to
		// preferences.
		ToggleButton autoButton = (ToggleButton) rootView.findViewById(R.id.btnAutoPlay);
		String autoText = getResources().getString(R.string.Startup_DisplayLaunchOptions);

		autoText += " : " + getResources().getString(R.string.GenericUI_Yes);
		// Checked shows launch options "No", because checked means autoplay, as set below and
		// reported in dismiss.
		autoButton.setTextOff(autoText);

		autoText = getResources().getString(R.string.Startup_DisplayLaunchOptions);
		autoText += " : " + getResources().getString(R.string.GenericUI_No);
		autoButton.setTextOn(autoText);

		// The login area stays hidden until onStart decides which state to show.
		setNetState(0);
		autoButton.setChecked(autoPlayDefault || autoPlayPreferred);

		playButton.setOnClickListener(this);
		autoButton.setOnClickListener(this);

		// Hook feralnet login button, create dialog when it's hit and await
		// notification
		// that they have logged in.
		rootView.findViewById(R.id.btnFeralNetLogin).setOnClickListener(this);
		rootView.findViewById(R.id.btnFeralNetLogOut).setOnClickListener(this);
		rootView.findViewById(R.id.btnFeralNetRetry).setOnClickListener(this);

		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reset on each start, so flags from an earlier start cannot trigger auto-dismiss before
		// fresh status arrives.
		loggedOn = false;
		loginInProgress = false;
		completed = false;
		if (downloader != null) {
			setDownloadState(downloader.getStatus());
			setProgress(downloader.getProgress());
		} else {
			// With no downloader the download counts as complete, so Play shows at once.
			setDownloadState(5);
		}
		retryLogin();
	}

	/**
	 * Both end and cancel finish the dismissal, so an interrupted slide still closes the dialog.
	 * PregameFragment.super.dismiss skips the overridden dismiss, which would start the slide
	 * again.
	 */
	private final class DismissAnimatorListener extends AnimatorListenerAdapter {
		@Override public void onAnimationCancel(Animator animation) {
			PregameFragment.super.dismiss();
		}

		@Override public void onAnimationEnd(Animator animation) {
			PregameFragment.super.dismiss();
		}
	}
}

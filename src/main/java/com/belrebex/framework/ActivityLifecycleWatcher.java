package com.belrebex.framework;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

/**
 * Forwards the system UI visibility changes of the activity's decor view to native code while the
 * activity lives, and lets go of the view and the application when the activity is destroyed.
 */
final class ActivityLifecycleWatcher implements Application.ActivityLifecycleCallbacks, View.OnSystemUiVisibilityChangeListener {
	private final FeralGameActivity activity;

	ActivityLifecycleWatcher(FeralGameActivity activity) {
		this.activity = activity;
		activity.getApplication().registerActivityLifecycleCallbacks(this);
		activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
	}

	@Override
	public void onSystemUiVisibilityChange(int visibility) {
		FeralGameActivity.systemUiVisibilityChanged(visibility);
	}

	@Override
	public void onActivityDestroyed(Activity destroyed) {
		if (destroyed == activity) {
			activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
			activity.getApplication().unregisterActivityLifecycleCallbacks(this);
		}
	}

	@Override public void onActivityCreated(Activity a, Bundle savedInstanceState) { }
	@Override public void onActivityStarted(Activity a) { }
	@Override public void onActivityResumed(Activity a) { }
	@Override public void onActivityPaused(Activity a) { }
	@Override public void onActivityStopped(Activity a) { }
	@Override public void onActivitySaveInstanceState(Activity a, Bundle outState) { }
}

/*
 * Turns the window's display cutout into safe-area insets for native code. The constructor
 * attaches this listener to the decor view and asks for an insets pass. Each pass posts a
 * SafeAreaUpdater to the view. When that runs, it measures the view and sends four edge insets
 * through nativeSetSafeAreaInsets, each as a fraction of the view's width or height.
 */
package com.belrebex.framework;

import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

public class FeralDisplayCutoutWatcher implements View.OnApplyWindowInsetsListener
{
	private FeralGameActivity m_Activity;

	FeralDisplayCutoutWatcher(final FeralGameActivity _activity)
	{
		m_Activity = _activity;

		m_Activity.getWindow().getDecorView().setOnApplyWindowInsetsListener(this);
		// Asks for a fresh insets dispatch, so the listener runs once even if insets were applied
		// before it was set.
		m_Activity.getWindow().getDecorView().requestApplyInsets();
	}

	@Override
	public WindowInsets onApplyWindowInsets(final View _view, final WindowInsets _insets)
	{
		if (_insets != null)
		{
			DisplayCutout cutout = _insets.getDisplayCutout();
			// Posted rather than run here, so the view size is read later on the UI thread; the
			// insets are returned unchanged, not consumed.
			_view.post(new SafeAreaUpdater(_view, cutout));
		}

		return _insets;
	}

	private native static void nativeSetSafeAreaInsets(float _insetLeft, float _insetTop, float _insetRight, float _insetBottom);

	public final class SafeAreaUpdater implements Runnable
	{
		private final View m_View;
		private final DisplayCutout m_Cutout;

		public SafeAreaUpdater(final View _view, final DisplayCutout _cutout)
		{
			m_View = _view;
			m_Cutout = _cutout;
		}

		@Override
		public final void run()
		{
			final float viewWidth = m_View.getWidth();
			final float viewHeight = m_View.getHeight();

			float insetLeft = 0.0f;
			float insetTop = 0.0f;
			float insetRight = 0.0f;
			float insetBottom = 0.0f;

			// With no cutout all four insets stay zero, and those zeros are still sent.
			if (m_Cutout != null)
			{
				for (Rect r : m_Cutout.getBoundingRects())
				{
					// Each cutout touching a view edge widens the inset of that edge, relative to the view size
					if (r.left == 0)
					{
						insetLeft = Math.max(r.right / viewWidth, insetLeft);
					}
					if (r.top == 0)
					{
						insetTop = Math.max(r.bottom / viewHeight, insetTop);
					}
					if (r.right == viewWidth)
					{
						// Example: in a 1080-wide view, a rect from 972 to 1080 gives (1080 - 972)
						// / 1080 = 0.1.
						insetRight = Math.max((r.right - r.left) / viewWidth, insetRight);
					}
					if (r.bottom == viewHeight)
					{
						insetBottom = Math.max((r.bottom - r.top) / viewHeight, insetBottom);
					}
				}
			}

			nativeSetSafeAreaInsets(insetLeft, insetTop, insetRight, insetBottom);
		}
	}
}

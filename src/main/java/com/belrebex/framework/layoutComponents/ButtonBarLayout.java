/*
 * A horizontal button row that switches to a vertical stack when its buttons no longer fit. The
 * first measure pass sums the natural widths of the visible children into childrenWidth and keeps
 * that sum. Later measure passes (Android 8 and up) and every size change compare the sum with the
 * width on offer and call setStacked, which flips the orientation and the child widths together.
 * The minimum width follows the mode: the full sum when the buttons sit side by side, zero when
 * they are stacked.
 */
package com.belrebex.framework.layoutComponents;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ButtonBarLayout extends LinearLayout {
	public ButtonBarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean isVertical() { return getOrientation() == VERTICAL; }

	/**
	 * Returns early when the layout already has the requested orientation. Stacked buttons fill
	 * the width and side-by-side buttons wrap their content; GONE children are left untouched.
	 */
	private void setStacked(boolean stacked) {
		if (isVertical() == stacked)
			return;

		final int childCount = getChildCount();
		for (int i = 0; i != childCount; ++i) {
			final View child = getChildAt(i);

			if (child.getVisibility() == View.GONE)
				continue;

			final ViewGroup.LayoutParams buttonLayout = child.getLayoutParams();
			if (buttonLayout != null) {
				buttonLayout.width = stacked ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
				child.setLayoutParams(buttonLayout);
			}
		}
		setOrientation(stacked ? VERTICAL : HORIZONTAL);
	}

	private int childrenWidth = 0;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// childrenWidth stays 0 until the first measure, so the sum is taken once. For example,
		// padding 16 plus buttons 120 and 140 with margins of 8 on each side gives 16 + 136 + 156
		// = 308.
		if (childrenWidth == 0) {
			childrenWidth = getPaddingLeft() + getPaddingRight();
			final int childUnconstrainedSpec = MeasureSpec.makeMeasureSpec(0xffffff, MeasureSpec.AT_MOST);

			final int childCount = getChildCount();
			for (int i = 0; i != childCount; ++i) {
				final View child = getChildAt(i);

				if (child.getVisibility() == View.GONE)
					continue;

				child.measure(childUnconstrainedSpec, heightMeasureSpec);
				final LinearLayout.LayoutParams buttonLayout = (LinearLayout.LayoutParams)child.getLayoutParams();
				childrenWidth += child.getMeasuredWidth() + buttonLayout.leftMargin + buttonLayout.rightMargin;
			}

			// Starts from the horizontal row so that the width check below compares against the
			// side-by-side layout.
			setStacked(false);
			setMinimumWidth(childrenWidth);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Stack or unstack the buttons depending on the available width
			final boolean vertical = isVertical();
			final int availableWidth = MeasureSpec.getSize(widthMeasureSpec);

			// With the example sum of 308 and 300 px available, the row stacks; at 320 px it
			// returns to horizontal.
			if (!vertical && childrenWidth > availableWidth) {
				setStacked(true);
				setMinimumWidth(0);
			} else if (vertical && childrenWidth < availableWidth) {
				setStacked(false);
				setMinimumWidth(childrenWidth);
			}
		} else {
			// Before Android 8 the orientation changes only in onSizeChanged, so measure just
			// keeps the minimum width in step with the current mode.
			setMinimumWidth(isVertical() ? 0 : childrenWidth);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Applies the same checks as onMeasure, but against the final width w from layout.
		final boolean shouldStack = !isVertical() && childrenWidth > w;
		final boolean shouldUnstack = isVertical() && childrenWidth < w;

		if (!shouldStack && !shouldUnstack)
			return;

		setStacked(shouldStack);
	}

	// Only update the minimum width when it actually changes
	@Override
	public void setMinimumWidth(int minWidth) {
		// onMeasure calls this on every pass, and View.setMinimumWidth requests another layout.
		if (getMinimumWidth() == minWidth)
			return;

		super.setMinimumWidth(minWidth);
	}
}

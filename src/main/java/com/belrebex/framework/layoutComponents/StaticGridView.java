/*
 * A GridView that sizes itself to show all its rows instead of scrolling. In auto-fit mode without
 * a set column width, it first measures every adapter item and uses the widest as the column
 * width. It then measures with a large AT_MOST height and copies the measured height into its
 * layout params.
 */
package com.belrebex.framework.layoutComponents;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

public class StaticGridView extends GridView {

	public StaticGridView(Context context)
	{
		super(context);
	}

	public StaticGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public StaticGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public StaticGridView(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// With auto-fit and no column width set, the column width becomes the widest item's
		// measured width. Every item is inflated; before an adapter is set, this step is skipped.
		if (getNumColumns() == AUTO_FIT && getRequestedColumnWidth() <= 0 && getAdapter() != null) {
			final ListAdapter adapter = getAdapter();
			final int numChildren = adapter.getCount();
			int maxWidth = 0;
			for (int i = 0; i != numChildren; ++i) {
				final View convertView = adapter.getView(i, null, null);
				// Each item is measured with the grid's own specs, and a new view is created for
				// every item on each pass because no convertView is passed.
				convertView.measure(widthMeasureSpec, heightMeasureSpec);
				maxWidth = Math.max(maxWidth, convertView.getMeasuredWidth());
			}

			setColumnWidth(maxWidth);
		}

		// The height spec ignores the parent's limit so that every row is counted. The result is
		// written back to the layout params, which must already exist at this point.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0xffffff, MeasureSpec.AT_MOST));
		getLayoutParams().height = getMeasuredHeight();
	}
}

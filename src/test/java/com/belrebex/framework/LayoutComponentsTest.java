package com.belrebex.framework;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.belrebex.framework.layoutComponents.ButtonBarLayout;
import com.belrebex.framework.layoutComponents.StaticGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** Job 26: the dialog's button bar stacks when narrow; the switch grid takes the height of its rows. */
@RunWith(RobolectricTestRunner.class)
public class LayoutComponentsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private View box(int width, int height) {
		FrameLayout box = new FrameLayout(context);
		box.setMinimumWidth(width);
		box.setMinimumHeight(height);
		return box;
	}

	@Test
	public void buttonBarStacksWhenNarrowAndUnstacksWhenWide() {
		ButtonBarLayout bar = new ButtonBarLayout(context, null);
		for (int i = 0; i < 4; i++) {
			bar.addView(box(100, 40), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		bar.getChildAt(3).setVisibility(View.GONE);
		int height = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		bar.measure(MeasureSpec.makeMeasureSpec(250, MeasureSpec.EXACTLY), height);
		assertEquals(LinearLayout.VERTICAL, bar.getOrientation());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, bar.getChildAt(0).getLayoutParams().width);
		assertEquals(120, bar.getMeasuredHeight());
		bar.measure(MeasureSpec.makeMeasureSpec(350, MeasureSpec.EXACTLY), height);
		assertEquals(LinearLayout.HORIZONTAL, bar.getOrientation());
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, bar.getChildAt(0).getLayoutParams().width);
	}

	@Test
	public void gridSizesColumnsToItsWidestItemAndGrowsToAllRows() {
		StaticGridView grid = new StaticGridView(context);
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		grid.setAdapter(new ArrayAdapter<String>(context, 0, new String[] { "a", "b", "c", "d", "e" }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return box(position == 2 ? 100 : 60, 50);
			}
		});
		grid.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(60, MeasureSpec.AT_MOST));
		assertEquals(100, grid.getColumnWidth());
		assertEquals(4, grid.getNumColumns());
		assertEquals(100, grid.getMeasuredHeight());
		assertEquals(100, grid.getLayoutParams().height);
	}
}

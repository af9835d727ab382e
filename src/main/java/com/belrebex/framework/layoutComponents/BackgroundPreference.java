/*
 * A preference whose row view takes backgroundDrawable as its background each time the row is
 * bound, after the base class has filled in the row's content.
 */
package com.belrebex.framework.layoutComponents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

public final class BackgroundPreference extends Preference {

	private Drawable backgroundDrawable;

	@SuppressLint("DefaultLocale")
	@Override
	protected final void onBindView (View view)
	{
		super.onBindView(view);
		view.setBackground(backgroundDrawable);
	}

	public BackgroundPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

}

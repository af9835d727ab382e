/*
 * A preference category whose hidden flag is settled once, during construction. The XML attribute
 * shouldHideKey names a preference, and a native method returns its boolean value. isHidden only
 * reports that flag; nothing in this class acts on it.
 */
package com.belrebex.framework.layoutComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

import com.belrebex.framework.R;

public class HideablePreferenceCategory extends PreferenceCategory {

	public HideablePreferenceCategory(Context context) {
		this(context, null);
	}

	public HideablePreferenceCategory(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.preferenceCategoryStyle);
	}

	public HideablePreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		readAttributes(context, attrs, defStyle);
	}

	private boolean hidden = false;

	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.HideablePreferenceCategory, defStyle, 0);

		final String shouldHideKey = styledAttrs.getString(R.styleable.HideablePreferenceCategory_shouldHideKey);

		// The key string is read before recycling, because the TypedArray must not be used after
		// recycle.
		styledAttrs.recycle();

		hidden = nativeGetPreferenceBool(shouldHideKey);
	}

	private static native boolean nativeGetPreferenceBool(String key);

	public final boolean isHidden() { return hidden; }
}

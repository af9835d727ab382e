/*
 * A preference that holds a number between min and max, picked with a SeekBar in a dialog and
 * shown as formatted text in its row. Values map to integer seek bar progress through toProgress
 * and fromProgress, with one step per whole number in integer mode or one step per hundredth in
 * float mode. setCurrentValue is the single write path: it rounds in integer mode, persists,
 * updates the row text and notifies. It is reached from onSetInitialValue, from a positive dialog
 * close and from state restore.
 */
package com.belrebex.framework.layoutComponents;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belrebex.framework.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	private static class SavedState extends Preference.BaseSavedState {

		float value;

		SavedState(Parcel source) {
			super(source);
			value = source.readFloat();
		}

		SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeFloat(value);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	/**
	 * False until the first setCurrentValue, so that call persists and shows its value even when
	 * it equals the constructor's default.
	 */
	private boolean valueInitialized;

	private float defaultValue;
	private float currentValue;
	private float minValue;
	private float maxValue;

	private boolean useIntValue;

	private String valueFormat;
	private float valueTextSize;

	/**
	 * Text view in the row widget, set in onBindView; it is null before the first bind.
	 */
	private TextView valueView;
	/**
	 * Exists only after onPrepareDialogBuilder has run; onDialogClosed relies on that order.
	 */
	private SeekBar seekBar;
	private TextView dialogValueView;

	public SeekBarPreference(Context context) {
		this(context, null);
	}

	public SeekBarPreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.dialogPreferenceStyle);
	}

	public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setWidgetLayoutResource(R.layout.preference_widget_seekbar);

		final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference, defStyle, 0);

		// Integer mode is the default; without XML attributes the range is 0 to 1 and the default
		// is 0.5.
		useIntValue = styledAttrs.getBoolean(R.styleable.SeekBarPreference_useIntValue, true);
		minValue = styledAttrs.getFloat(R.styleable.SeekBarPreference_min, 0.0f);
		maxValue = styledAttrs.getFloat(R.styleable.SeekBarPreference_max, 1.0f);
		defaultValue = styledAttrs.getFloat(R.styleable.SeekBarPreference_defaultValue, 0.5f);
		valueFormat = styledAttrs.getString(R.styleable.SeekBarPreference_valueFormat);
		valueTextSize = styledAttrs.getDimensionPixelSize(R.styleable.SeekBarPreference_valueTextSize, 0);

		styledAttrs.recycle();

		// The format takes one argument: an int in integer mode, or a string from "#.##" in float
		// mode.
		if (valueFormat == null || valueFormat.isEmpty())
			valueFormat = "%s";

		if (valueTextSize <= 0) {
			// Fall back to the text size of the large text appearance

			final TypedArray appearance = context.obtainStyledAttributes(android.R.style.TextAppearance_Large, new int[] { android.R.attr.textSize });
			valueTextSize = appearance.getDimensionPixelSize(0, 0);
			appearance.recycle();
		}

		currentValue = defaultValue;
	}

	private float getCurrentValue() { return currentValue; }

	/**
	 * Progress counts from minValue. In float mode, min 0.5 and value 1.25 give round(125 - 50) =
	 * 75; in integer mode, min 2 maps the value 7 to 5.
	 */
	private int toProgress(Number value) {
		if (useIntValue)
			return value.intValue() - (int)minValue;
		else
			return Math.round(value.floatValue() * 100 - 100 * minValue);
	}

	/**
	 * Inverse of toProgress: progress 75 with min 0.5 gives 0.75 + 0.5 = 1.25. It returns an
	 * Integer in integer mode and a Float otherwise, and that object is what change listeners
	 * receive.
	 */
	private Number fromProgress(int progress) {
		if (useIntValue)
			return progress + (int)minValue;
		else
			return progress / 100.0f + minValue;
	}

	private void updateValueText() {
		if (valueView == null)
			return;

		String valueString;

		// Integer mode truncates with a cast; float mode keeps at most two decimals, so 0.756
		// shows as 0.76 and 2.0 as 2.
		if (useIntValue)
			valueString = String.format(valueFormat, (int)currentValue);
		else {
			final NumberFormat floatFormat = new DecimalFormat("#.##");
			valueString = String.format(valueFormat, floatFormat.format(currentValue));
		}

		valueView.setText(valueString);
	}

	private float loadPersistedValue()
	{
		try {
			// The current value is the fallback when nothing is stored under the key.
			if (useIntValue)
				return getPersistedInt((int)currentValue);
			else
				return getPersistedFloat(currentValue);
		} catch (Exception e) {
			// If the stored value can't be read, drop it (before Android 8) and fall back to the default
			e.printStackTrace();

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				final SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
				preferences.edit().remove(getKey()).apply();
			}

			return defaultValue;
		}
	}

	@SuppressLint("DefaultLocale")
	public final void setCurrentValue(float newValue) {
		final boolean changed = currentValue != newValue;

		// After the first call, a repeated identical value neither persists nor notifies.
		if (!changed && valueInitialized)
			return;

		if (useIntValue) {
			newValue = Math.round(newValue);
			persistInt((int)newValue);
		} else {
			persistFloat(newValue);
		}

		currentValue = newValue;
		valueInitialized = true;

		updateValueText();

		// Notifies only when the value differs; this refreshes the row and its summary.
		if (changed)
			notifyChanged();
	}

	@Override
	public CharSequence getSummary() {
		final CharSequence summary = super.getSummary();
		// The summary text is used as a format string with the float value as its argument, so any
		// conversion in it must accept a float, such as %.1f.
		return summary != null ? String.format(summary.toString(), getCurrentValue()) : null;
	}

	@SuppressLint("DefaultLocale")
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		// Set range
		{
			// The range label is optional in the widget layout; if the view is missing, it is
			// skipped.
			final TextView rangeView = (TextView)view.findViewById(R.id.preference_widget_seekbar_range);

			if (rangeView != null) {
				final String rangeString;

				if (useIntValue)
					rangeString = String.format("(%d - %d)", (int)minValue, (int)maxValue);
				else {
					final NumberFormat floatFormat = new DecimalFormat("#.##");
					rangeString = String.format("(%s - %s)", floatFormat.format(minValue), floatFormat.format(maxValue));
				}

				rangeView.setText(rangeString);
			}
		}

		// Kept so that later setCurrentValue calls can update the row text directly.
		valueView = (TextView)view.findViewById(R.id.preference_widget_seekbar_value);
		updateValueText();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			// Only the positive button applies the seek bar position. The value passes through the
			// change listener first, and a false return leaves the current value unchanged.
			final Number progressValue = fromProgress(seekBar.getProgress());
			if (callChangeListener(progressValue))
				setCurrentValue(progressValue.floatValue());
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index) {
		return useIntValue ? ta.getInteger(index, 0) : ta.getFloat(index, 0.0f);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		final LinearLayout dialogContainer = new LinearLayout(getContext());
		dialogContainer.setOrientation(LinearLayout.VERTICAL);
		// Padding values are raw pixels.
		dialogContainer.setPadding(22, 6, 22, 0);

		dialogValueView = new TextView(getContext());
		dialogValueView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		dialogValueView.setPadding(0, 6, 0, 0);
		if (valueTextSize > 0)
			dialogValueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);
		dialogContainer.addView(dialogValueView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		seekBar = new SeekBar(getContext());
		seekBar.setOnSeekBarChangeListener(this);
		dialogContainer.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Reloads the stored value so the dialog opens at the persisted value.
		if (shouldPersist())
			currentValue = loadPersistedValue();

		// For a float range of 0.5 to 2.0, the maximum is round(200 - 50) = 150 steps.
		seekBar.setMax(toProgress(maxValue));
		final int progress = toProgress(currentValue);
		seekBar.setProgress(progress);
		// Called directly so the dialog label is filled even when setProgress reports no change,
		// such as progress 0 on a new seek bar.
		onProgressChanged(seekBar, progress, false);

		builder
			.setView(dialogContainer)
			.setPositiveButton(R.string.Startup_OK, this)
			.setNegativeButton(R.string.Startup_Cancel, this)
		;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Formats like updateValueText but writes to the dialog's label, which exists only after
		// onPrepareDialogBuilder.
		final Number value = fromProgress(progress);

		String valueString;

		if (useIntValue)
			valueString = String.format(valueFormat, value.intValue());
		else {
			final NumberFormat floatFormat = new DecimalFormat("#.##");
			valueString = String.format(valueFormat, floatFormat.format(value.floatValue()));
		}

		dialogValueView.setText(valueString);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Requires an exact class match, so only state produced by onSaveInstanceState below is
		// unpacked.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState)state;
		super.onRestoreInstanceState(myState.getSuperState());
		setCurrentValue(myState.value);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// A persistent preference reloads its value from storage, so only a non-persistent one
		// carries the value in its saved state.
		if (isPersistent())
			return superState;

		final SavedState myState = new SavedState(superState);
		myState.value = getCurrentValue();
		return myState;
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// When nothing is restored and no XML default is given, 0 is used.
		float initialValue = restoreValue ? loadPersistedValue() : 0.0f;

		// The XML default applies only when nothing is restored. The base constructor reads it
		// before useIntValue is set, so it may be an Integer or a Float.
		if (!restoreValue && defaultValue != null)
			initialValue = ((Number)defaultValue).floatValue();

		setCurrentValue(initialValue);
	}
}

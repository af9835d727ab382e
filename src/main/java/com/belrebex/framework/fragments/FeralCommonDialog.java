/*
 * Builds and shows dialogs made of a title, a message, an explanation, up to three buttons and an
 * optional custom view built from Component objects (progress bar, switch or text grid, text box).
 * The static show methods fill a new instance, attach the listener and components, and show it
 * through the activity's fragment manager. When a button with a non-zero result is pressed,
 * onButtonClick collects each component's return value in array order and hands them to the
 * listener. The listener's boolean answer decides whether the dialog stays open. Switch toggles
 * are written into the component's own values array, so the caller's array sees the user's edits.
 */
package com.belrebex.framework.fragments;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.belrebex.framework.R;
import com.belrebex.framework.Utilities;
import com.google.android.gms.common.annotation.KeepName;

import java.util.ArrayList;

@KeepName
public class FeralCommonDialog extends CommonDialog
{
	@Keep
	public static abstract class Component
	{
		/**
		 * Type code: 1 is a progress bar, 2 is checkboxes, 3 is text. showComponentDialog checks
		 * only 3, to find the last text box.
		 */
		int mType;
		
		/**
		 * Value given to the listener when a button is pressed; null for components that have no
		 * result.
		 */
		abstract Object GetReturnValue();
		
		/**
		 * Inflates the component's view under root without attaching it; may return null, in which
		 * case showComponentDialog skips the component.
		 */
		abstract View CreateView(LayoutInflater inflater, ViewGroup root, FeralCommonDialog dialog);
	}
	
	@Keep
	public static class ComponentProgressBar extends Component
	{
		ComponentProgressBar()
		{
			mType = 1;
		}
		
		/**
		 * Fraction scaled by 100 and truncated for the bar; for example, 0.425 gives progress 42.
		 */
		public float mPercent;
		
		@Override
		Object GetReturnValue()
		{
			return null;
		}
		
		@Override
		View CreateView(LayoutInflater inflater, ViewGroup root, FeralCommonDialog dialog)
		{
			View view = inflater.inflate(R.layout.alert_progress, root, false);
			
			ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
			progressBar.setProgress((int) (mPercent * 100.f));
			
			return view;
		}
	}
	
	@Keep
	public static class ComponentCheckboxes extends Component
	{
		ComponentCheckboxes()
		{
			mType = 2;
		}
		
		/**
		 * mLabels, mIDs and mValues are parallel per-row arrays; mIDs and mValues must be at least
		 * as long as mLabels.
		 */
		public String[] mLabels;
		public String[] mIDs;
		/**
		 * When true, every row is selectable text, and tapping one marks it true and fires result
		 * 1, as if a button had been pressed.
		 */
		public boolean mTableItemsAllowSelection;
		
		public boolean[] mValues;
		
		@Override
		Object GetReturnValue()
		{
			// Returns the same array the adapter writes into, not a copy.
			return mValues;
		}
		
		@Override
		View CreateView(LayoutInflater inflater, ViewGroup root, FeralCommonDialog dialog)
		{
			View view = null;
			
			// With no labels no view is made, so the component is left out of the dialog layout.
			if (mLabels != null && mLabels.length > 0)
			{
				// If no row has an ID, the rows form a plain text table shown in one column; any
				// non-empty ID keeps the layout's column count.
				boolean isTextTable = true;
				for (int i = 0; i < mLabels.length; ++i)
				{
					String id = mIDs[i];
					isTextTable &= (id == null || id.isEmpty());
				}
				
				view = inflater.inflate(R.layout.alert_switches, root, false);
				
				GridView sw = (GridView) view.findViewById(R.id.gridSwitches);
				
				if (isTextTable)
				{
					sw.setNumColumns(1);
				}
				
				sw.setFocusable(false);
				sw.setAdapter(new CheckboxAdapter(inflater, this, dialog));
			}
			
			return view;
		}
		
		private final static class CheckboxAdapter extends BaseAdapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
		{
			private ComponentCheckboxes checkboxes;
			private FeralCommonDialog dialog;
			private LayoutInflater inflater;
			
			CheckboxAdapter(LayoutInflater inflater, ComponentCheckboxes cb, FeralCommonDialog dialog)
			{
				this.inflater = inflater;
				this.checkboxes = cb;
				this.dialog = dialog;
			}
			
			@Override
			public final int getCount()
			{
				return (checkboxes.mLabels.length);
			}
			
			@Override
			public final Object getItem(int position)
			{
				return null;
			}
			
			@Override
			public final long getItemId(int position)
			{
				return position;
			}
			
			private final class ViewHolder
			{
				Switch switchView;
				TextView textView;
				int position;
			}
			
			/**
			 * A recycled view is reused only if it already holds the widget kind this row needs;
			 * otherwise a new one is inflated. The holder's other widget is nulled so that the
			 * binding below touches only the right one.
			 */
			@Override
			public final View getView(int position, View convertView, ViewGroup parent)
			{
				String id = checkboxes.mIDs[position];
				// Items with an ID get a switch unless the table only allows selection
				boolean plainText = checkboxes.mTableItemsAllowSelection || id == null || id.isEmpty();
				ViewHolder holder = null;
				
				if (convertView == null)
				{
					holder = new ViewHolder();
				}
				else
				{
					holder = (ViewHolder) convertView.getTag();
				}
				
				if (plainText)
				{
					if (convertView == null || holder.textView == null)
					{
						convertView = inflater.inflate(checkboxes.mTableItemsAllowSelection ? R.layout.grid_item_selectable_text : R.layout.grid_item_text, parent, false);
						
						holder.textView = (TextView) convertView.findViewById(R.id.textItem);
					}
					
					holder.switchView = null;
					if (checkboxes.mTableItemsAllowSelection)
					{
						// Selectable rows route taps to onClick; plain rows drop any listener left
						// over from a recycled view.
						holder.textView.setOnClickListener(this);
					}
					else
					{
						holder.textView.setOnClickListener(null);
					}
				}
				else
				{
					if (convertView == null || holder.switchView == null)
					{
						convertView = inflater.inflate(R.layout.grid_item_switch, parent, false);
						
						holder.switchView = (Switch) convertView.findViewById(R.id.switchItem);
						// The check listener is attached once per inflated switch, not on every
						// bind.
						holder.switchView.setOnCheckedChangeListener(this);
					}
					
					holder.textView = null;
				}
				
				convertView.setTag(holder);
				// The position is refreshed on every bind, because recycled views move between
				// rows and the listeners read it to index mValues.
				holder.position = position;
				
				if (holder.switchView != null)
				{
					holder.switchView.setText(checkboxes.mLabels[position]);
					// If setChecked fires onCheckedChanged, the position is already updated, so it
					// writes the same value back into mValues and the data is unchanged.
					holder.switchView.setChecked(checkboxes.mValues[position]);
				}
				
				if (holder.textView != null)
				{
					holder.textView.setText(checkboxes.mLabels[position]);
				}
				
				return convertView;
			}
			
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				ViewHolder v = (ViewHolder) buttonView.getTag();
				if (v != null)
				{
					checkboxes.mValues[v.position] = buttonView.isChecked();
				}
			}
			
			@Override
			public final void onClick(View v)
			{
				ViewHolder holder = (ViewHolder) v.getTag();
				if (holder != null)
				{
					// The tapped row is marked and reported as button -1 with result 1; rows
					// tapped earlier stay true, since nothing here clears them.
					checkboxes.mValues[holder.position] = true;
					dialog.onButtonClick(-1, 1);
				}
			}
		}
	}
	
	@Keep
	public static class ComponentText extends Component
	{
		ComponentText()
		{
			mType = 3;
			// Defaults are keyboard mode 1 with no flags; both pass through
			// DialogController.computeFlags when the view is made.
			mKeyboardMode = 1;
			mKeyboardFlags = 0;
			mEditText = null;
		}
		
		public String mHint;
		public String mLabel;
		public String mValue;
		public int mKeyboardMode;
		public int mKeyboardFlags;
		
		/**
		 * Set by CreateView; until then GetReturnValue returns mValue as given.
		 */
		EditText mEditText;
		
		@Override
		Object GetReturnValue()
		{
			// The typed text is copied into mValue, so mValue keeps the box's latest contents.
			if (mEditText != null)
			{
				mValue = mEditText.getText().toString();
			}
			
			return mValue;
		}
		
		@Override
		View CreateView(LayoutInflater inflater, ViewGroup root, FeralCommonDialog dialog)
		{
			View view = inflater.inflate(R.layout.alert_textbox, root, false);
			
			boolean hasLabel = mLabel != null && !mLabel.isEmpty();
			TextView label = (TextView) view.findViewById(R.id.editTextLabel);
			label.setText(mLabel);
			label.setVisibility(hasLabel ? View.VISIBLE : View.GONE);
			
			EditText textbox = (EditText) view.findViewById(R.id.editText);
			
			textbox.setHint(mHint);
			textbox.setText(mValue);
			
			int inputType = DialogController.computeFlags(mKeyboardMode, mKeyboardFlags);
			textbox.setInputType(inputType);
			// Flag bit 1 means multi-line: flags 1 gives oneLine false, and flags 0 gives true.
			boolean oneLine = (mKeyboardFlags & 1) == 0;
			
			// Every text box starts with the Next action; showComponentDialog switches the last
			// one to Done.
			int imeOptions = textbox.getImeOptions() | EditorInfo.IME_ACTION_NEXT;
			if (!oneLine)
			{
				// Multi-line boxes clear the no-fullscreen flag.
				imeOptions &= ~EditorInfo.IME_FLAG_NO_FULLSCREEN;
			}
			textbox.setImeOptions(imeOptions);
			// Only single-line boxes select all their text on focus.
			textbox.setSelectAllOnFocus(oneLine);
			// The filter is built from the computed input type and replaces any filters the layout
			// set.
			textbox.setFilters(new InputFilter[] { new Utilities.CaseFilteringInputFilter(inputType) });
			
			mEditText = textbox;
			
			return view;
		}
	}
	
	/**
	 * Shows a dialog holding only a progress bar and an optional button. A negative percent makes
	 * the bar indeterminate; for example, -1 spins and 0.5 sets progress 50. No components are
	 * set, so button presses pass null return values.
	 */
	public static FeralCommonDialog showProgressDialog(int cmdId, Activity activity, ResultListener listener, float percent, String title, String message, String explanation, String hideButtonText, int hideButtonId)
	{
		LayoutInflater inflater = activity.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.alert_progress, null);
		
		FeralCommonDialog dialog = new FeralCommonDialog();
		
		dialog.setDialogId(cmdId);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setExplanation(explanation);
		dialog.setCustomView(dialogView);
		
		if (hideButtonText != null)
		{
			// The hide button takes slot 2 with result hideButtonId; a zero id closes the dialog
			// without calling the listener, because onButtonClick skips result 0.
			dialog.setButton(2, hideButtonText, hideButtonId, true);
		}
		
		ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.progressBar);
		if (percent >= 0.f)
		{
			progressBar.setIndeterminate(false);
			progressBar.setProgress((int) (percent * 100.f));
		}
		else
		{
			progressBar.setIndeterminate(true);
		}
		
		dialog.listener = listener;
		
		dialog.show(activity.getFragmentManager(), null);
		
		return dialog;
	}
	
	/**
	 * The positive label goes in slot 1 with result 1 and the negative in slot 2 with result 2; a
	 * null or empty label is skipped, so a null negativeButton gives one button.
	 */
	public static FeralCommonDialog showSimpleDialog(Activity activity, ResultListener listener, String message, String explanation, String positiveButton, String negativeButton)
	{
		return showComponentDialog(0, activity, listener, null, message, explanation, new String[] { positiveButton, negativeButton },
		                           new int[] { 1, 2 }, null);
	}
	
	/**
	 * Label index i maps to slot i+1 with result buttonResults[i], or 0 when that array is missing
	 * or too short. A result of 0 makes that button close the dialog without calling the listener.
	 */
	public static FeralCommonDialog showComponentDialog(int cmdId, Activity activity, ResultListener listener, String title, String message, String explanation, String[] buttonLabels, int[] buttonResults,
	                                                    Component[] components)
	{
		FeralCommonDialog dialog = new FeralCommonDialog();
		
		dialog.setDialogId(cmdId);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setExplanation(explanation);
		
		if (buttonLabels != null && buttonLabels.length > 0)
		{
			for (int i = 0; i < buttonLabels.length; ++i)
			{
				// At most three buttons
				if (i >= 3)
				{
					break;
				}
				
				String button = buttonLabels[i];
				if (button != null && !button.isEmpty())
				{
					dialog.setButton(i + 1, button, buttonResults != null && buttonResults.length > i ? buttonResults[i] : 0, true);
				}
			}
		}
		
		ArrayList<View> viewsArray = new ArrayList<View>();
		EditText lastEditText = null;
		
		// The container serves as the inflation parent, and as the wrapper only when more than one
		// view exists.
		LinearLayout container = new LinearLayout(activity);
		
		if (components != null)
		{
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (Component component : components)
			{
				View view = component.CreateView(inflater, container, dialog);
				if (view != null)
				{
					viewsArray.add(view);
					
					if (component.mType == 3)
					{
						// Later text boxes overwrite this, so it ends as the last text box in
						// array order.
						lastEditText = (EditText) view.findViewById(R.id.editText);
					}
				}
			}
		}
		
		if (viewsArray.size() > 0)
		{
			// The last text box finishes input instead of moving to the next one
			if (lastEditText != null)
			{
				int imeOptions = lastEditText.getImeOptions();
				imeOptions &= ~EditorInfo.IME_ACTION_NEXT;
				imeOptions |= EditorInfo.IME_ACTION_DONE;
				lastEditText.setImeOptions(imeOptions);
			}
			
			View finalView = null;
			// A single view is used directly, without the wrapping LinearLayout.
			if (viewsArray.size() > 1)
			{
				container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				
				container.setOrientation(LinearLayout.VERTICAL);
				
				for (View v : viewsArray)
				{
					container.addView(v);
				}
				
				finalView = container;
			}
			else
			{
				finalView = viewsArray.get(0);
			}
			
			dialog.setCustomView(finalView);
		}
		
		dialog.listener = listener;
		// The full array is kept, including components whose view was null, so return values line
		// up with the caller's indices.
		dialog.components = components;
		
		dialog.show(activity.getFragmentManager(), null);
		return dialog;
	}
	
	public static interface ResultListener
	{
		public boolean onDialogResult(FeralCommonDialog dialogFragment, int buttonNumber, int result, Object[] returnValues);
	}
	
	public final void setListener(ResultListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Works on any dialog whose custom view holds a progressBar; a negative percent switches the
	 * bar to indeterminate.
	 */
	public final void setProgress(float percent)
	{
		View v = getCustomView();
		if (v != null)
		{
			ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
			if (progressBar != null)
			{
				progressBar.setIndeterminate(percent < 0.f);
				progressBar.setProgress((int) (percent * 100.f));
			}
		}
	}
	
	/**
	 * The result is recorded first. For a non-zero result with a listener set, return values are
	 * gathered in component order and the listener is asked. The dialog closes unless the listener
	 * returns true, so result 0 or a missing listener always dismisses it.
	 */
	@Override
	protected final void onButtonClick(int buttonNumber, int result)
	{
		setResult(result);
		
		boolean keepOpen = false;
		
		if (listener != null)
		{
			if (result != 0)
			{
				Object[] retValues = null;
				
				if (components != null && components.length > 0)
				{
					retValues = new Object[components.length];
					for (int i = 0; i < components.length; ++i)
					{
						retValues[i] = components[i].GetReturnValue();
					}
				}
				
				keepOpen = listener.onDialogResult(this, buttonNumber, result, retValues);
			}
		}
		
		if (!keepOpen)
		{
			dismiss();
		}
	}
	
	/**
	 * Set only by showComponentDialog; it stays null for progress dialogs, which gives the
	 * listener null return values.
	 */
	private Component[] components = null;
	private ResultListener listener;
}

/*
 * A general message dialog with a title, message, explanation, optional custom view and up to
 * three numbered buttons. Each setter stores its value in a field and also updates the view if
 * onCreateView has already found it. onCreateView replays the stored values, so setters work
 * before or after the view exists. A click stores the button's result and dismisses the dialog. A
 * static registry maps dialog ids to live instances. A layout listener moves the buttons bar into
 * the scrolling content when space runs short ("compact"), and updatePadding recomputes the
 * paddings for whichever mode is active.
 */
package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.R;
import com.belrebex.framework.Utilities;

import java.util.Map;

public class CommonDialog extends BaseDialogFragment implements View.OnClickListener, View.OnLayoutChangeListener {

	/**
	 * Registry of live dialogs keyed by dialog id. Entries are added in the constructor and
	 * removed in dismiss, or in onDestroy when the fragment goes without a dismiss.
	 */
	private static Map<Integer, CommonDialog> instances = new ArrayMap<>();

	/**
	 * Returns null for an id that is not registered, including ids already removed by dismiss or
	 * onDestroy.
	 */
	public static CommonDialog getInstance(int dialogId) {
		if (instances.containsKey(dialogId)) {
			return instances.get(dialogId);
		} else {
			return null;
		}
	}

	/**
	 * When text is non-null it wins over textRes. result is the value passed to onButtonClick when
	 * this button is clicked.
	 */
	private static final class ButtonSpec {
		String text;
		int textRes;
		int result;
		boolean enabled;
	}

	/**
	 * Assigned at construction. setDialogId moves the registry entry to the new id.
	 */
	private int dialogId = Utilities.incrementCounter();
	/**
	 * Slots 0 to 2 hold buttons 1 to 3. A null slot means that button stays hidden.
	 */
	private ButtonSpec[] buttonSpecs = new ButtonSpec[3];

	private View customContent;
	private int result;

	private ScrollView scrollView;
	private TextView titleView;
	private TextView messageView;
	private TextView explanationView;
	private FrameLayout customView;

	private ViewGroup buttonsBar;
	private Button[] buttons;

	private String title;
	private String message;
	private String explanation;

	private boolean compact = false;

	/**
	 * Stays -1 until the bar is first moved into the scroll content. After that it holds the
	 * layout bottom recorded at that move.
	 */
	private int savedLayoutBottom = -1;

	public CommonDialog() {
		// Registers the dialog under its counter-generated id as soon as it is constructed, before
		// it is ever shown.
		instances.put(dialogId, this);
	}

	/**
	 * Button numbers are 1-based. A spec is stored only when it has either a string resource or
	 * non-empty text; otherwise the call is ignored. If the views already exist, the live button
	 * is updated and shown as well.
	 */
	private void setButton(int number, int textRes, String text, int result, boolean enabled) {
		// Converts to a 0-based slot. Example: button 1 maps to slot 0, and 0 or 4 fall outside
		// the range and are ignored.
		--number;
		if (number >= 0 && number < buttonSpecs.length && (textRes != 0 || (text != null && !text.isEmpty()))) {
			ButtonSpec spec = new ButtonSpec();
			spec.text = text;
			spec.textRes = textRes;
			spec.result = result;
			spec.enabled = enabled;
			buttonSpecs[number] = spec;
			if (buttons != null && buttons.length >= number) {
				Button btn = buttons[number];
				// Non-null text takes priority; otherwise the string resource is looked up.
				btn.setText(text != null ? text : btn.getResources().getString(textRes));
				btn.setEnabled(enabled);
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(this);
			}
		}
	}

	private static void setTextOrHide(TextView view, String text) {
		if (text != null && !text.isEmpty()) {
			// Trimmed text is converted from HTML. Null or empty text uses GONE, so the view takes
			// no space and updatePadding treats it as absent.
			view.setText(Utilities.htmlToText(text.trim()));
			view.setVisibility(View.VISIBLE);
		} else {
			view.setText(null);
			view.setVisibility(View.GONE);
		}
	}

	public final int getDialogId() {
		return dialogId;
	}

	/**
	 * The default stores the clicked button's result and dismisses. Overrides can keep the dialog
	 * open or react differently.
	 */
	protected void onButtonClick(final int buttonNumber, final int result) {
		setResult(result);
		dismiss();
	}

	public final void setButton(int number, int textRes, int result, boolean enabled) {
		setButton(number, textRes, null, result, enabled);
	}

	public final void setButton(int number, String text, int result, boolean enabled) {
		setButton(number, 0, text, result, enabled);
	}

	public final void setButtonEnabled(int number, boolean enabled) {
		--number;
		// Only a button that already has a spec is affected. Enabling a button that was never set
		// does nothing.
		if (number >= 0 && number < buttonSpecs.length && buttonSpecs[number] != null) {
			buttonSpecs[number].enabled = enabled;
			if (buttons != null && buttons.length >= number) {
				buttons[number].setEnabled(enabled);
			}
		}
	}

	public final void setCustomView(View contentView) {
		// Stored first so that onCreateView can replay it. Null content hides the frame.
		customContent = contentView;
		if (customView != null) {
			customView.removeAllViews();
			if (customContent != null) {
				customView.addView(customContent);
				customView.setVisibility(View.VISIBLE);
			} else {
				customView.setVisibility(View.GONE);
			}
			updatePadding();
		}
	}

	public final void setTitle(String title) {
		this.title = title;
		if (titleView != null) {
			setTextOrHide(titleView, title);
		}
	}

	public final String getMessage() {
		return message;
	}

	public final void setDialogId(int dialogId) {
		// Moves the registry entry to the new id. A different dialog already registered under that
		// id is replaced in the map.
		instances.remove(this.dialogId);
		this.dialogId = dialogId;
		instances.put(dialogId, this);
	}

	public final void setButtonResult(int number, int result) {
		--number;
		if (number >= 0 && number < buttonSpecs.length && buttonSpecs[number] != null) {
			// Only the spec changes. onClick reads the spec, so the new result applies to the next
			// click.
			buttonSpecs[number].result = result;
		}
	}

	public final void setMessage(String message) {
		this.message = message;
		if (messageView != null) {
			setTextOrHide(messageView, message);
			updatePadding();
		}
	}

	public final View getCustomView() {
		return customContent;
	}

	protected final void setResult(int result) {
		this.result = result;
	}

	public final void setExplanation(String text) {
		explanation = text;
		if (explanationView != null) {
			setTextOrHide(explanationView, text);
			updatePadding();
		}
	}

	protected final boolean isCompact() {
		return compact;
	}

	@Override
	public void dismiss() {
		// Leaves the registry before the base dismiss, so getInstance no longer finds this dialog
		// once dismissal begins.
		instances.remove(dialogId);
		super.dismiss();
	}

	protected void updatePadding() {
		if (scrollView != null) {
			boolean hasDetails = messageView != null && messageView.getVisibility() == View.VISIBLE;
			boolean hasExplanation = explanationView != null && explanationView.getVisibility() == View.VISIBLE;
			boolean hasCustomView = customView != null && customView.getVisibility() == View.VISIBLE;

			// The scroll view is hidden only when the message and explanation are both hidden and
			// no custom content is set.
			boolean hideScrollView = !hasDetails && !hasExplanation && customContent == null;
			scrollView.setVisibility(hideScrollView ? View.GONE : View.VISIBLE);

			// Horizontal padding is always the full layout padding. Compact mode only shrinks the
			// vertical padding to the minimal size.
			int padding = (int) scrollView.getResources().getDimension(R.dimen.feralLayoutPadding);
			int verticalPadding = padding;
			if (compact) {
				verticalPadding = (int) scrollView.getResources().getDimension(R.dimen.feralLayoutPaddingMinimal);
			}

			boolean shiftButtons = compact;

			// Example with both explanation and custom view visible and not compact: the
			// explanation gets bottom padding 0, the custom view gets top padding 0, and the
			// scroll content gets full bottom padding. In compact mode the buttons sit inside the
			// scroll content, so the explanation and custom view keep a vertical bottom padding
			// and the scroll content gets bottom padding 0.
			if (hasExplanation) {
				int bottomPadding = hasCustomView || shiftButtons ? verticalPadding : 0;
				explanationView.setPadding(padding, verticalPadding, padding, bottomPadding);
			}

			if (hasCustomView) {
				int topPadding = hasExplanation ? 0 : verticalPadding;
				int bottomPadding = shiftButtons ? verticalPadding : 0;
				customView.setPadding(padding, topPadding, padding, bottomPadding);
			}

			// Assumes the single child of the scroll view is a LinearLayout.
			LinearLayout scrollContent = (LinearLayout) scrollView.getChildAt(0);
			if (scrollContent != null) {
				int bottomPadding = shiftButtons ? 0 : padding;
				scrollContent.setPadding(0, 0, 0, bottomPadding);
			}
		}
	}

	@Override
	public void onClick(final View view) {
		if (view instanceof Button) {
			// onCreateView replaced the layout's string tag with an Integer from 1 to 3, so this
			// cast depends on that step having run.
			int buttonNumber = (int) view.getTag();
			if (buttonNumber > 0 && buttonNumber <= buttonSpecs.length) {
				onButtonClick(buttonNumber, buttonSpecs[buttonNumber-1].result);
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int theme = isFullscreen() ? R.style.feralAppTheme : R.style.feralDialogTheme;
		// Fullscreen selects the app theme; otherwise the dialog theme. This method also raises
		// the activity's dialog focus count, which onDismiss lowers again.
		Dialog dialog = new Dialog(getActivity(), theme);
		Window window = dialog.getWindow();
		if (window != null) {
			// Fullscreen dialogs fill the width. Both kinds fill vertically and stay centred.
			int gravity = isFullscreen() ? (Gravity.FILL_HORIZONTAL | Gravity.CENTER_HORIZONTAL) : Gravity.CENTER_HORIZONTAL;
			gravity |= Gravity.FILL_VERTICAL | Gravity.CENTER_VERTICAL;
			window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
			window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			window.setGravity(gravity);
		}
		((FeralGameActivity)getActivity()).addDialogFocus(true);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View layoutView = inflater.inflate(R.layout.fragment_feral_commondialog, container, false);

		scrollView = (ScrollView)layoutView.findViewById(R.id.contentScroll);
		buttonsBar = (ViewGroup)layoutView.findViewById(R.id.buttonsBar);

		titleView = (TextView)layoutView.findViewById(R.id.textTitle);
		messageView = (TextView)layoutView.findViewById(R.id.textMessage);
		explanationView = (TextView)layoutView.findViewById(R.id.textExplanation);
		customView = (FrameLayout)layoutView.findViewById(R.id.viewCustom);

		// Replays the stored values now that the views exist, so each setter updates its view as
		// well as its field.
		setTitle(title);
		setMessage(message);
		setExplanation(explanation);
		setCustomView(customContent);

		if (buttonsBar != null) {
			buttons = new Button[3];
			int buttonCount = buttonsBar.getChildCount();
			for (int i = 0; i < buttonCount; ++i) {
				View childView = buttonsBar.getChildAt(i);
				if (childView instanceof Button) {
					Button button = (Button)childView;
					boolean buttonUsed = false;
					// The layout tags buttons "1" to "3". parseInt throws on a tag that is not a
					// number.
					int buttonNumber = Integer.parseInt((String)button.getTag());
					if (buttonNumber > 0 && buttonNumber <= 3) {
						--buttonNumber;
						// Re-tagged with an Integer for onClick. Example: the tag "2" becomes 2
						// and the button goes into slot 1.
						button.setTag(buttonNumber + 1);
						ButtonSpec spec = buttonSpecs[buttonNumber];
						if (spec != null) {
							CharSequence text = spec.text != null ? spec.text : getActivity().getResources().getString(spec.textRes);
							button.setText(text);
							button.setEnabled(spec.enabled);
							button.setVisibility(View.VISIBLE);
							button.setOnClickListener(this);
							buttonUsed = true;
						}
						// The button is stored even when unused, so a later setButton can reveal
						// it.
						buttons[buttonNumber] = button;
					}
					// Buttons with no spec, or with a tag outside 1 to 3, are cleared, disabled
					// and hidden.
					if (!buttonUsed) {
						button.setText(null);
						button.setEnabled(false);
						button.setVisibility(View.GONE);
					}
				}
			}
		}

		// This listener drives compact mode on every layout of the scroll view.
		scrollView.addOnLayoutChangeListener(this);

		return layoutView;
	}

	@Override
	public void onDestroy() {
		// Another dialog may have taken this id since a dismiss.
		if (instances.get(dialogId) == this) {
			instances.remove(dialogId);
		}
		super.onDestroy();
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		super.onDismiss(dialog);

		if (getActivity() != null) {
			((FeralGameActivity) getActivity()).addDialogFocus(false);
		}
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// When the content does not fit and the scroll view is below the minimum height, move the buttons bar
		// into the scrolling content; move it back to its original parent once there is room again.
		int scrollViewHeight = scrollView.getHeight();
		int scrollContentHeight = scrollView.getChildAt(0).getHeight();

		int minimumHeight = (int) getActivity().getResources().getDimension(R.dimen.feralLayoutMinimumHeight);

		// Compact mode applies only when the content overflows and the scroll view is shorter than
		// the minimum height. Example: a 200 px view, 500 px content and a 300 px minimum moves
		// the bar.
		if (scrollViewHeight < scrollContentHeight && scrollViewHeight < minimumHeight) {
			// A non-null tag holds the original parent and marks the bar as already moved.
			if (buttonsBar.getTag() != null) {
				return;
			}
			savedLayoutBottom = bottom;
			final ViewGroup origButtonParent = (ViewGroup) buttonsBar.getParent();
			final ViewGroup buttonParent = (ViewGroup) scrollView.getChildAt(0);
			if (origButtonParent == null || buttonParent == null) {
				return;
			}
			// The tag remembers the original parent so the bar can be returned to it later.
			buttonsBar.setTag(origButtonParent);
			origButtonParent.removeView(buttonsBar);
			buttonParent.addView(buttonsBar);
			compact = true;
		} else {
			// The bar goes back only if it was moved and the previous bottom differs from the
			// bottom saved at the move.
			if (oldBottom == savedLayoutBottom || buttonsBar.getTag() == null) {
				return;
			}
			final ViewGroup origButtonParent = (ViewGroup) buttonsBar.getTag();
			final ViewGroup buttonParent = (ViewGroup) scrollView.getChildAt(0);
			if (origButtonParent == null || buttonParent == null) {
				return;
			}
			buttonsBar.setTag(null);
			buttonParent.removeView(buttonsBar);
			// addView appends, so the bar returns as the last child of its original parent.
			origButtonParent.addView(buttonsBar);
			compact = false;
		}

		// Recomputes the paddings for the new compact state.
		updatePadding();
	}

	@Override
	public void onStart() {
		super.onStart();
		// getDialog is assumed non-null here.
		Window window = getDialog().getWindow();
		if (window != null) {
			int theme = isFullscreen() ? R.style.feralAppTheme : R.style.feralDialogTheme;
			window.setWindowAnimations(theme);
		}

		// Each start shows the content from the top.
		scrollView.scrollTo(0, 0);
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}

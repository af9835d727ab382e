/*
 * Hosts a full-screen dialog whose content panel slides in from the right edge while the window
 * background fades in, and swaps registered tab fragments inside that panel. Callers register tabs
 * with addTab, then drive the panel with animateOpen, animatePosition and animatePositionEnd,
 * which post their work to the UI thread. If the fragment has not started yet, the request is
 * stored in overlayOpened, currentTabKey or pendingPosition, and onCreateView and onStart apply it
 * later. After the dialog is created it is only shown or hidden. Hiding sets focus flags so the
 * hidden window takes no focus. sendCommand forwards an int command and its parameter to one tab's
 * handleCommand.
 */
package com.belrebex.framework.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.content.res.ResourcesCompat;
import android.util.ArrayMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.R;
import com.google.android.gms.common.annotation.KeepName;

import java.util.Map;

/**
 * <h1>FeralOverlay</h1>
 * <p>
 * A dialog fragment hosting a set of {@link OverlayTab} tabs.
 */
@KeepName
public class FeralOverlay extends BaseDialogFragment implements DialogInterface.OnKeyListener, View.OnClickListener
{
    /**
     * Receives true from openDialog and false from closeDialog, each only when the visible flag
     * actually flips, so repeated opens or closes notify once.
     */
    public interface OverlayVisibilityListener
    {
        void onOverlayVisibilityChanged(boolean isVisible);
    }

    /**
     * Slides the panel to its hidden offset and fades the background to alpha 0 over 500 ms.
     * closeDialog runs whether the animation ends or is cancelled, so a stopped hide still hides
     * the window.
     */
    private final class HideAnimator extends OverlayAnimator
    {
        private HideAnimator()
        {
            // computeTranslation(0) is 0 - screenWidth, so on a 1080-pixel-wide screen the panel
            // ends at -1080, fully off the left edge.
            super(500, computeTranslation(0), 0);
        }

        @Override
        public final void onAnimationEnd(Animator animation)
        {
            closeDialog();
        }

        @Override
        public final void onAnimationCancel(Animator animation)
        {
            closeDialog();
        }
    }

    private final class ShowAnimator extends OverlayAnimator
    {
        private ShowAnimator()
        {
            // Target translation 0 puts the panel fully on screen, and maxAlpha is the alpha of
            // the configured background colour.
            super(500, 0.0f, maxAlpha);
        }
    }

    /**
     * Manage simple animation being played on the dialog. Support both showing and hiding transition,
     * based on the given parameters.
     */
    private class OverlayAnimator extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener
    {
        private int alphaDelta;
        /**
         * Captured when the animator is built, before the constructor body runs, so a show or hide
         * started mid-drag fades from the current alpha rather than from 0 or maxAlpha. background
         * must already exist, so createDialog has to run before any animator is built.
         */
        private int startAlpha = background.getAlpha();

        private OverlayAnimator(int duration, float targetTranslation, int targetAlpha)
        {
            alphaDelta = targetAlpha - startAlpha;
            // A ViewPropertyAnimator starts by itself on the next frame, which is why callers just
            // write new ShowAnimator() and keep no reference. Setting the listener replaces the
            // previous animator's listener.
            overlayView.animate()
                    .setListener(this).setUpdateListener(this).setDuration(duration).translationX(targetTranslation);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation)
        {
            // Linear blend on the animated fraction. For example, with startAlpha 60, target 200
            // (alphaDelta 140) and fraction 0.5, the alpha is 60 + 70 = 130.
            int alpha = startAlpha + Math.round(alphaDelta * animation.getAnimatedFraction());
            background.setAlpha(alpha);
        }
    }

    /**
     * A {@link android.app.Fragment} shown as a tab of the overlay.
     * <p>
     * An Overlay Tab hosts a specific UI view for the overlay and handles
     * the commands sent to it, identified by an int.
     */
    public static abstract class OverlayTab extends Fragment
    {
        private FeralOverlay overlay;
        /**
         * Holds the titleId passed to addTab, a string resource id used by updateTitle, not the
         * command id under which the tab is stored.
         */
        private int key;

        public final FeralOverlay getOverlay()
        {
            return overlay;
        }

        public final int getKey()
        {
            return key;
        }

        final void setOverlay(FeralOverlay overlay)
        {
            this.overlay = overlay;
        }

        final void setKey(int key)
        {
            this.key = key;
        }

        /**
         * Called by sendCommand. The returned object goes straight back to sendCommand's caller.
         */
        public abstract Object handleCommand(int command, Object parameter);
    }

    private ColorDrawable background;
    /**
     * Becomes true after the first show() call through showDialog and is never reset, so the
     * dialog is shown only once.
     */
    private boolean shown;
    /**
     * Set in onStart. Until then, open, position and tab requests are stored instead of applied.
     */
    private boolean started;
    /**
     * Tracks whether the dialog window is currently shown through openDialog/closeDialog, and
     * guards the listener notifications.
     */
    private boolean visible;
    /**
     * Last requested open state. isOverlayOpened reports it, and onStart uses it to reopen the
     * last tab.
     */
    private boolean overlayOpened;

    private Dialog dialog;
    private View overlayView;
    private TextView titleView;
    private int screenWidth;

    /**
     * -1 means no drag position arrived before the view existed; onStart only force-closes the
     * dialog in that case, and then resets it to -1.
     */
    private int pendingPosition;

    /**
     * Command id of the tab in the container, or -1 when none is shown.
     */
    private int currentTabKey;
    private FeralGameActivity activity;

    /**
     * Upper bound for the background fade, taken from the colour's own alpha in createDialog.
     */
    private int maxAlpha;
    /**
     * Keyed by command id.
     */
    private Map<Integer, OverlayTab> tabs;

    private OverlayVisibilityListener overlayListener;

    public FeralOverlay()
    {
        super();
        setFullscreen(true);

        // Sentinel -1 means no drag position is pending, which onStart checks.
        pendingPosition = -1;
        tabs = new ArrayMap<>();
        currentTabKey = -1;
    }

    private void updateTranslation(float translation)
    {
        overlayView.setTranslationX(translation);
        // Background alpha follows how far the panel is in view. For a width of 1000, translation
        // -250 gives 750/1000 = 0.75 of maxAlpha, -1000 gives 0, and positive translations are
        // capped at 1 by min.
        float alpha = Math.min((screenWidth + translation) / screenWidth, 1.0f);
        background.setAlpha((int) (alpha * maxAlpha));
    }

    /**
     * Create dialog if necessary.
     *
     * @param context new Context
     */
    private void createDialog(Context context)
    {
        // The dialog, its background drawable, maxAlpha and screenWidth are set up once and reused
        // by every later onCreateDialog call.
        if (dialog == null)
        {
            dialog = new Dialog(context, R.style.feralAppTheme);
            int backgroundColor = ResourcesCompat.getColor(getResources(), R.color.feralOverlayBg, null);
            background = new ColorDrawable(backgroundColor);
            background.setAlpha(0); // Completely transparent by default
            maxAlpha = Color.alpha(backgroundColor);

            Window window = dialog.getWindow();
            if (window != null)
            {
                window.setBackgroundDrawable(background);
            }
            dialog.setOnKeyListener(this);

            Point screenSize = new Point();
            dialog.getWindow().getWindowManager().getDefaultDisplay().getSize(screenSize);
            // This width feeds computeTranslation, updateTranslation and the half-screen threshold
            // in animatePositionEnd.
            screenWidth = screenSize.x;
        }
    }

    private void updateTitle(OverlayTab tab)
    {
        // The tab key is a string resource id, so it is resolved here into the title text.
        titleView.setText(getResources().getString(tab.getKey()));
    }

    private float computeTranslation(int position)
    {
        // Position is the panel's left edge in pixels from the left of the screen: 0 maps to
        // -screenWidth (hidden) and screenWidth maps to 0 (fully open).
        return position - screenWidth;
    }

    private OverlayTab getCurrentTab()
    {
        return tabs.get(currentTabKey);
    }

    private void showDialog()
    {
        // Needs a started activity. Otherwise nothing happens and shown stays false, so a later
        // call can still show the dialog.
        if (!shown && activity != null && activity.isStarted())
        {
            show(activity.getFragmentManager(), "overlay");
            shown = true;
        }
    }

    private void openDialog()
    {
        // The visible guard keeps repeated drag updates from re-showing the window and
        // re-notifying the listener.
        if (!visible)
        {
            visible = true;
            OverlayTab tab = getCurrentTab();
            if (tab != null)
            {
                // The tab is marked visible before the window shows, which lets a tab such as the
                // web tab resume its content.
                tab.setUserVisibleHint(true);
            }
            getDialog().show();
            Window window = getDialog().getWindow();
            if (window != null)
            {
                // setFlags(0, mask) clears both bits, so the open overlay can take focus and
                // keyboard input again. closeDialog sets them back.
                window.setFlags(0, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE); // Unset these flags
            }

            // Notify listeners of visibility changes
            if (overlayListener != null)
            {
                overlayListener.onOverlayVisibilityChanged(true);
            }
        }
    }

    private void closeDialog()
    {
        // The overlay dialog is only hidden, never dismissed.
        dialog.hide();
        // Marks the hidden window not focusable and not an input-method target.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        OverlayTab tab = getCurrentTab();
        if (tab != null)
        {
            tab.setUserVisibleHint(false);
        }

        // The window is hidden unconditionally, but the listener hears about it only when the
        // overlay was marked visible.
        if (visible)
        {
            visible = false;
            // Notify listeners of visibility changes
            if (overlayListener != null)
            {
                overlayListener.onOverlayVisibilityChanged(false);
            }
        }
    }

    public final OverlayTab getTab(int key)
    {
        return tabs.get(key);
    }

    public final void addTab(int commandId, int titleId, OverlayTab overlayTab)
    {
        // A duplicate command id is ignored and the first tab registered under it is kept.
        if (!tabs.containsKey(commandId))
        {
            String log = "[OVERLAY] Adding new tab #" + Integer.toString(commandId) + " (" + overlayTab.getClass().getSimpleName() + ")";
            overlayTab.setKey(titleId);
            overlayTab.setOverlay(this);
            tabs.put(commandId, overlayTab);
        }
    }

    public final void setActivity(FeralGameActivity activity)
    {
        // Ignored unless the activity is started. The dialog is shown only once at least one tab
        // exists, and the show is posted to the UI thread.
        if (activity != null && activity.isStarted())
        {
            this.activity = activity;
            if (tabs.size() > 0)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        showDialog();
                    }
                });
            }
        }
    }

    /**
     * Set the listener notified when the overlay is shown or hidden.
     *
     * @param listener instance of OverlayVisibilityListener or null to do nothing
     */
    public final void setOverlayVisibilityListener(OverlayVisibilityListener listener)
    {
        this.overlayListener = listener;
    }

    public final boolean isShown()
    {
        return shown;
    }

    @Keep
    public void animateOpen(final boolean open)
    {
        // Without an activity, set in onAttach or setActivity and cleared in onDetach, the request
        // is dropped.
        if (activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public final void run()
                {
                    if (started)
                    {
                        if (open)
                        {
                            // Cancelling first matters: a running HideAnimator calls closeDialog
                            // on cancel, and doing that after openDialog would hide the overlay
                            // just opened.
                            overlayView.animate().cancel();
                            openDialog();
                            new ShowAnimator();
                            overlayOpened = true;
                        }
                        else
                        {
                            new HideAnimator();
                            overlayOpened = false;
                        }
                    }
                    else if (!shown)
                    {
                        // No dialog yet, initialization: the requested state is kept for onStart
                        overlayOpened = open;
                        showDialog();
                    }
                }
            });
        }
    }

    @Keep
    public void animatePosition(final int position)
    {
        // Used during a drag. Once started, it opens the dialog and moves the panel directly
        // without animation. Before that, only the latest position is kept.
        if (activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public final void run()
                {
                    if (started)
                    {
                        openDialog();
                        updateTranslation(computeTranslation(position));
                    }
                    else if (!shown)
                    {
                        // Pending position for later load
                        pendingPosition = position;
                        showDialog();
                    }
                }
            });
        }
    }

    @Keep
    public void animatePositionEnd(int position)
    {
        if (overlayView != null)
        {
            // The drag ends by snapping open past half the screen. For example, with width 1080
            // the threshold is 540, so 600 opens and 500 closes.
            animateOpen(position >= screenWidth / 2);
        }
        else
        {
            // Not yet created, just set pending value to 0.
            pendingPosition = 0;
        }
    }

    @Keep
    public boolean isOverlayOpened()
    {
        return overlayOpened;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host activity must be a FeralGameActivity, or this cast throws ClassCastException.
        activity = (FeralGameActivity) getActivity();
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.btnClose)
        {
            animateOpen(false);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        createDialog(activity);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        overlayView = inflater.inflate(R.layout.fragment_feral_overlay, container, false);
        titleView = (TextView) overlayView.findViewById(R.id.textTitle);

        overlayView.findViewById(R.id.btnClose).setOnClickListener(this);

        // Only a fresh creation picks a tab here. When state is restored, the child fragment
        // manager restores the container. ArrayMap orders keys by hash code, which for an Integer
        // is its value, so the tab picked is the one with the smallest command id, not the first
        // added.
        if (savedInstanceState == null && tabs.size() > 0)
        {
            int commandId = (Integer) tabs.keySet().toArray()[0];
            OverlayTab tab = tabs.get(commandId);
            if (tab != null)
            {
                updateTitle(tab);
                getChildFragmentManager().beginTransaction().replace(R.id.viewContainer, tab).commit();
                currentTabKey = commandId;
            }
        }

        // With no pending drag (-1), the panel starts at position 0, fully hidden.
        updateTranslation(computeTranslation(pendingPosition >= 0 ? pendingPosition : 0));

        return overlayView;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        activity = null;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            animateOpen(false);
            handled = true;
        }
        return handled;
    }

    @Override
    public void onStart()
    {
        // DialogFragment.onStart shows the dialog window, so visible is reset and the window is
        // closed again unless a drag position arrived before start.
        super.onStart();

        started = true;
        visible = false;
        if (pendingPosition == -1)
        {
            // Ensure the dialog is closed
            closeDialog();
        }
        // The pending position serves the first start only
        pendingPosition = -1;

        if (overlayOpened && currentTabKey != -1)
        {
            // Show the last tab opened
            int tabKey = currentTabKey;
            // Clearing currentTabKey makes showTab see a change, so it runs the replace
            // transaction before animateOpen(true).
            currentTabKey = -1;
            showTab(tabKey);
        }
    }

    @Keep
    public Object sendCommand(int tabKey, int commandId, Object parameter)
    {
        // Looked up by the command id used in addTab. An unknown key returns null, the same result
        // as a tab that returns null.
        OverlayTab tab = tabs.get(tabKey);
        if (tab != null)
        {
            return tab.handleCommand(commandId, parameter);
        }
        String log = "[OVERLAY] Unable to send command to unknown tab key: " + Integer.toString(tabKey);
        return null;
    }

    @Keep
    public void showTab(final int commandId)
    {
        if (started)
        {
            // Asking again for the tab already shown skips the transaction but still opens the
            // overlay.
            if (commandId != currentTabKey)
            {
                OverlayTab tab = tabs.get(commandId);
                if (tab != null)
                {
                    String log = "[OVERLAY] Switching overlay tab from #" + Integer.toString(currentTabKey)
                            + " to #" + Integer.toString(commandId)
                            + " (" + tab.getClass().getSimpleName() + ")";
                    updateTitle(tab);
                    getChildFragmentManager().beginTransaction().
                            setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out).
                            replace(R.id.viewContainer, tab).commit();
                    currentTabKey = commandId;
                }
            }
            animateOpen(true);
        }
        else
        {
            // Deal with it once started
            overlayOpened = true;
            // onStart reopens this tab once the fragment starts.
            currentTabKey = commandId;
        }
    }
}

/*
 * A full-screen dialog for marking the screen cutout position by touch. Each touch moves the
 * marker in FeralNotchCalibrationView to the touch x, clamped to the view width. OK turns that x
 * into a signed offset from the nearer edge and reports it to the listener; Cancel reports 0. Both
 * buttons then dismiss. The marker starts at the centre once the view has been laid out.
 */
package com.belrebex.framework.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.R;

public final class NotchCalibrationDialog extends BaseDialogFragment implements View.OnClickListener {
    public interface CalibrationListener {
        void onOffsetSelected(int offset);
    }

    public static NotchCalibrationDialog showCalibration(Activity parent, CalibrationListener listener) {
        NotchCalibrationDialog calibration = new NotchCalibrationDialog();
        calibration.setListener(listener);
        calibration.allowDirectShow();
        calibration.setFullscreen(true);
        // The fragment is added under this tag.
        calibration.show(parent.getFragmentManager(), "NotchCallibration");
        return calibration;
    }

    private CalibrationListener listener;
    private FeralNotchCalibrationView calibrationView;
    /**
     * Marker position in view pixels, from 0 to the view width.
     */
    private int offset;
    private Button okButton;
    private Button cancelButton;

    /**
     * Measures the marker from the nearer edge. The sign depends on the edge and on whether the
     * display is rotated 270 degrees. The result is clamped to a quarter of the width either way.
     */
    private int computeOffset() {
        int realOffset;
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        // Width 1000, not rotated 270: offset 100 gives 100, and offset 900 gives 900 - 1000 =
        // -100. At ROTATION_270 the signs swap, giving -100 and 100. The exact centre, 500, takes
        // the else branch and gives 0.
        if(rotation == Surface.ROTATION_270) {
            if(offset < calibrationView.getWidth() - offset) {
                realOffset = -offset;
            } else {
                realOffset = calibrationView.getWidth() - offset;
            }
        } else {
            if(offset < calibrationView.getWidth() - offset) {
                realOffset = offset;
            } else {
                realOffset = offset - calibrationView.getWidth();
            }
        }

        // clamp between reasonable bounds
        int maxOffset = calibrationView.getWidth() / 4;
        // Example: width 1000 gives a limit of 250, so a raw 400 becomes 250 and a raw -300
        // becomes -250.
        realOffset = Math.min(Math.max(-maxOffset, realOffset), maxOffset);
        return realOffset;
    }

    private void setListener(CalibrationListener listener) {
        this.listener = listener;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feral_notch_calibration, null);
        view.findViewById(R.id.ButtonBar).setBackgroundColor(Color.BLACK);

        calibrationView = (FeralNotchCalibrationView)view.findViewById(R.id.CalibrationView);
        okButton = (Button)view.findViewById(R.id.OKButton);
        cancelButton = (Button)view.findViewById(R.id.CancelButton);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // Posting waits for layout, because getWidth returns 0 before the view is measured.
        calibrationView.post(new Runnable() {
            @Override
            public void run() {
                offset = calibrationView.getWidth() / 2;
                calibrationView.setNotchX(offset);
            }
        });

        return view;
    }

    @Override
    public final void onClick(View v) {
        // The listener runs before dismiss. Cancel sends 0 rather than skipping the call.
        if(v == okButton) {
            if(listener != null) {
                listener.onOffsetSelected(computeOffset());
            }
        } else if(v == cancelButton) {
            if(listener != null) {
                listener.onOffsetSelected(0);
            }
        }

        dismiss();
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Dialog.onTouchEvent gets touches that no child view consumed, so taps on the buttons do
        // not move the marker.
        Dialog dialog = new Dialog(getActivity(), R.style.feralSplashTheme) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Example: width 1000; x -5 gives 0 and x 1200 gives 1000.
                offset = Math.min(calibrationView.getWidth(), Math.max(0, (int)event.getX()));
                calibrationView.setNotchX(offset);
                return true;
            }
        };

        Window window = dialog.getWindow();
        if(window != null) {
            int visibilityFlags = ((FeralGameActivity)getActivity()).getSystemUiFlags();
            window.getDecorView().setSystemUiVisibility(visibilityFlags);

            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
            // The same bits are passed as value and mask, so only fullscreen and keep-screen-on
            // change.
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        return dialog;
    }
}

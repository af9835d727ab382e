package com.belrebex.framework.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Empty EditText for grabbing keyboard inputs.
 */
public class InvisibleEditText extends AppCompatEditText
{
    public InvisibleEditText(Context context)
    {
        super(context);
    }

    public InvisibleEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public InvisibleEditText(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returning false passes touches to the views underneath.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Touch events are not handled by this view
        return false;
    }

    @Override
    public boolean onCheckIsTextEditor()
    {
        // Forces the input method to treat this view as a text editor.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Don't do anything, just stay hidden.
    }
}

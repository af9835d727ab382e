/*
 * Draws a full-view calibration screen: a black background, a vertical yellow 4-pixel line at
 * notchX, and an instruction string centered horizontally that starts at half height. setNotchX
 * moves the line and requests a redraw through postInvalidate, which may be called off the UI
 * thread.
 */
package com.belrebex.framework.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.belrebex.framework.R;

class FeralNotchCalibrationView extends View
{
	private Paint linePaint;
	private Paint backgroundPaint;
	private TextPaint textPaint;
	private int notchX = 0;
	
	public FeralNotchCalibrationView(Activity activity)
	{
		super(activity);
		
		initPaints();
	}

	public FeralNotchCalibrationView(Context context)
	{
		super(context);
		
		initPaints();
	}
	
	public FeralNotchCalibrationView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initPaints();
	}
	
	/**
	 * All three constructors call this, so the paints exist before any onDraw.
	 */
	private void initPaints()
	{
		linePaint = new Paint();
		linePaint.setColor(Color.YELLOW);
		linePaint.setStrokeWidth(4.0f);
		
		backgroundPaint = new Paint();
		backgroundPaint.setColor(Color.BLACK);
		backgroundPaint.setStyle(Paint.Style.FILL);
		
		textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(40);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
		
		// notchX starts at 0, so the line sits at the left edge until it is set.
		canvas.drawLine(notchX, 0, notchX, getHeight(), linePaint);
		
		String overrideNotchSizeText = getResources().getString(R.string.Startup_OverrideNotchSize);
		// The text is laid out again on every draw with the view's width as its wrap width, so it
		// wraps to the current size.
		StaticLayout overrideNotchSizeLayout = new StaticLayout(overrideNotchSizeText, textPaint, getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
		canvas.save();
		// The text's top begins at the vertical midpoint rather than being centered on it; save
		// and restore keep the translate from affecting later drawing.
		canvas.translate(0, getHeight() / 2);
		overrideNotchSizeLayout.draw(canvas);
		canvas.restore();
	}
	
	public final void setNotchX(int x)
	{
		notchX = x;
		postInvalidate();
	}
}

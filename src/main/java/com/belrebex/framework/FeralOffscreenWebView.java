/*
 * Renders web content offscreen and exposes a small JavaScript bridge to native code. The
 * constructor enables JavaScript, blocks network loads, turns off zoom and safe browsing, and
 * makes the background transparent. It also registers WebViewInterface both as the page client and
 * as the script object feral. captureSnapshot draws the current page into a bitmap the size last
 * given to setViewSize and hands it to native code with the caller's callback id.
 */
package com.belrebex.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.Keep;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class FeralOffscreenWebView extends WebView
{
	/**
	 * Returned to JavaScript when a native call reports failure, so scripts see null instead of
	 * "success".
	 */
	static final String failureResult = null;

	private int bufferWidth;
	private int bufferHeight;

	public FeralOffscreenWebView(Context context)
	{
		super(context);

		initWebSettings();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebSettings()
	{
		WebSettings webSettings = getSettings();
		webSettings.setAllowContentAccess(false);
		webSettings.setAllowFileAccessFromFileURLs(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBlockNetworkLoads(true);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setDatabaseEnabled(false);
		webSettings.setSupportZoom(false);
		webSettings.setLoadWithOverviewMode(false);
		webSettings.setUseWideViewPort(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			webSettings.setSafeBrowsingEnabled(false);
		}

		setInitialScale(100);
		// Gives the view a 100 by 100 size before any caller sets one, so a snapshot taken first
		// still gets a non-empty bitmap.
		setViewSize(100, 100);

		WebViewInterface webViewClient = new WebViewInterface();
		setWebViewClient(webViewClient);
		// Scripts reach the annotated methods as feral.log, feral.registerProperty and so on;
		// onReceivedError has no annotation and is not exposed.
		addJavascriptInterface(webViewClient, "feral");
		// Transparent background
		setBackgroundColor(Color.TRANSPARENT);
	}

	private class WebViewInterface extends WebViewClient
	{
		@JavascriptInterface
		@Keep
		public String log(String message)
		{
			String msg = "[OFFSCREEN] Javascript: " + message;

			return "success";
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			String msg = " ERROR: (" + Integer.toString(errorCode) + ") " + description;
		}

		@JavascriptInterface
		@Keep
		public String registerProperty(String category, String title, String description)
		{
			if (!nativeRegisterProperty(category, title, description))
				return failureResult;

			return "success";
		}

		@JavascriptInterface
		@Keep
		public String resetPropertyList()
		{
			if (!nativeResetPropertyList())
				return failureResult;

			return "success";
		}

		@JavascriptInterface
		@Keep
		public String setPropertyValue(String section, String key, String values)
		{
			if (!nativeSetPropertyValue(section, key, values))
				return failureResult;

			return "success";
		}

		@JavascriptInterface
		@Keep
		public String getPropertyValue(String section, String key)
		{
			return nativeGetPropertyValue(section, key);
		}
	}

	private static native boolean onCaptureDraw(Object bitmap, int callbackId);

	private static native boolean nativeRegisterProperty(String category, String title, String description);
	private static native boolean nativeResetPropertyList();
	private static native boolean nativeSetPropertyValue(String section, String key, String values);
	private static native String nativeGetPropertyValue(String section, String key);

	public final void captureSnapshot(final int callbackId)
	{
		// The callback fires once the page state at the time of this call is ready to be drawn, so
		// the snapshot includes it.
		postVisualStateCallback(0, new WebView.VisualStateCallback()
		{
			@Override
			public void onComplete(long requestId)
			{
				// ARGB_8888 keeps the alpha channel, so the transparent background stays
				// transparent in the snapshot.
				Bitmap bitmap = Bitmap.createBitmap((int)(bufferWidth + 0.5f), (int)(bufferHeight + 0.5f), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);

				draw(canvas);

				onCaptureDraw(bitmap, callbackId);
			}
		});
	}

	public final void setViewSize(int w, int h)
	{
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		if (layoutParams != null)
		{
			layoutParams.width = w;
			layoutParams.height = h;
		}
		else
		{
			layoutParams = new ViewGroup.LayoutParams(w, h);
		}

		setLayoutParams(layoutParams);

		bufferWidth = w;
		bufferHeight = h;
		// Lays the view out directly so it has this size without waiting for a parent layout pass;
		// the snapshot bitmap uses the same width and height.
		layout(0, 0, bufferWidth, bufferHeight);
	}
}

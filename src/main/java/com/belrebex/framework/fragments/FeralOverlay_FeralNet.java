/*
 * A WebView tab of the overlay whose page talks to native code: a JavaScript bridge named "feral"
 * lets page scripts log and read, register, reset or set native properties, and handleCommand lets
 * the overlay read the current URL, load a URL, or post a message to the page. A requested URL is
 * remembered and loaded only while the tab is visible. setUserVisibleHint pauses and resumes the
 * WebView as the overlay hides and shows the tab. A log-out button forwards to a caller-supplied
 * listener.
 */
package com.belrebex.framework.fragments;

import android.annotation.TargetApi;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebMessage;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrebex.framework.R;

public class FeralOverlay_FeralNet extends FeralOverlay.OverlayTab implements View.OnClickListener
{
    public interface LogOutListener
    {
        void onLogOut();
    }

    private class WebViewInterface extends WebViewClient
    {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            String errorLog = "[OVERLAY] ERROR: (" + Integer.toString(errorCode) + ") " + description;
        }

        @JavascriptInterface
        @Keep
        public String getPropertyValue(String groupName, String propertyName)
        {
            return nativeGetPropertyValue(groupName, propertyName);
        }

        @JavascriptInterface
        @Keep
        public String log(String logMessage)
        {
            String logLine = "[OVERLAY] Javascript: " + logMessage;
            return "success";
        }

        @JavascriptInterface
        @Keep
        public String registerProperty(String groupName, String propertyName, String defaultValue)
        {
            if (nativeRegisterProperty(groupName, propertyName, defaultValue))
            {
                return "success";
            }
            // FAILURE_RESULT is null, so a script sees null on failure and "success" otherwise.
            return FAILURE_RESULT;
        }

        @JavascriptInterface
        @Keep
        public String resetPropertyList()
        {
            if (nativeResetPropertyList())
            {
                return "success";
            }
            return FAILURE_RESULT;
        }

        /// The "HideOverlay" group closes the overlay; any other property is passed to the native layer.
        @JavascriptInterface
        @Keep
        public String setPropertyValue(String groupName, String propertyName, String propertyValue)
        {
            // Only the group name is checked. propertyName and propertyValue are ignored for this
            // group, and nothing reaches native code.
            if (groupName.equals("HideOverlay"))
            {
                // Close the overlay
                getOverlay().animateOpen(false);
                return "success";
            }
            else if (nativeSetPropertyValue(groupName, propertyName, propertyValue))
            {
                return "success";
            }

            return FAILURE_RESULT;
        }
    }

    static final String FAILURE_RESULT = null;

    private WebView webView;
    /**
     * Last non-empty URL requested through loadUrl. It is loaded again by
     * setUserVisibleHint(true).
     */
    private String url;
    private LogOutListener logOutListener;

    private static native String nativeGetPropertyValue(String groupName, String propertyName);

    private static native boolean nativeRegisterProperty(String groupName, String propertyName, String defaultValue);

    private static native boolean nativeResetPropertyList();

    private static native boolean nativeSetPropertyValue(String groupName, String propertyName, String propertyValue);

    private void setupWebView(View rootView)
    {
        // The WebView is found and configured only on the first onCreateView of this instance.
        if (webView == null)
        {
            webView = (WebView) rootView.findViewById(R.id.webView);
            webView.setBackgroundColor(Color.TRANSPARENT); // Transparent
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

            WebSettings settings = webView.getSettings();
            settings.setAllowContentAccess(false);
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setJavaScriptEnabled(true);
            // Resources from the network are not loaded, so pages must load from sources other
            // than the network.
            settings.setBlockNetworkLoads(true);
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
            settings.setDatabaseEnabled(false);
            settings.setSupportZoom(false);

            WebViewInterface webViewClient = new WebViewInterface();
            webView.setWebViewClient(webViewClient);
            // Exposes the bridge to page scripts as window.feral.
            webView.addJavascriptInterface(webViewClient, "feral");

            // Enable remote debugging of the web contents in debuggable builds
            int isDebuggable = getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE;
            // Remote debugging is switched on only when FLAG_DEBUGGABLE is set in the application
            // info.
            if (isDebuggable != 0)
            {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }

    private void loadUrl(final String url)
    {
        // A null or empty URL is ignored, and the previously stored URL is kept.
        if (url != null && !url.isEmpty())
        {
            this.url = url;
            // While hidden, the URL is only stored. setUserVisibleHint(true) loads it later.
            if (isVisible())
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        // The page is not reloaded when the WebView already shows the same URL,
                        // compared case-insensitively, so showing the tab again keeps the page
                        // state.
                        if (webView.getUrl() == null || !webView.getUrl().equalsIgnoreCase(FeralOverlay_FeralNet.this.url))
                        {
                            String log = "[OVERLAY] Loading URL: " + FeralOverlay_FeralNet.this.url;
                            webView.loadUrl(FeralOverlay_FeralNet.this.url);
                        }
                    }
                });
            }
        }
    }

    private void postWebMessage(final String message)
    {
        // Below API 23 (M), or before the WebView exists, the message is dropped without error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && webView != null)
        {
            // Post a web message to this app's WebView
            getActivity().runOnUiThread(new Runnable()
            {
                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public final void run()
                {
                    webView.postWebMessage(new WebMessage(message), Uri.EMPTY);
                }
            });
        }
    }

    private String getUrl()
    {
        return webView != null ? webView.getUrl() : null;
    }

    @Override
    public final Object handleCommand(int command, Object parameter)
    {
        // Command 100 returns the current URL or null. Commands 101 and 102 expect a String
        // parameter, throw ClassCastException otherwise, and return null. Any other id also
        // returns null.
        switch (command)
        {
            case 100:
                return getUrl();

            case 101:
                loadUrl((String) parameter);
                break;

            case 102:
                postWebMessage((String) parameter);
                break;

            default:
                String log = "[OVERLAY] Unknown command ID: " + Integer.toString(command);
                break;
        }
        return null;
    }

    public final void setLogOutListener(LogOutListener listener)
    {
        logOutListener = listener;
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.btnFeralNetLogOut)
        {
            // A listener must be set through setLogOutListener before the button can be clicked.
            logOutListener.onLogOut();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_feral_overlay_feralnet, container, false);
        View logOutButton = rootView.findViewById(R.id.btnFeralNetLogOut);
        logOutButton.setOnClickListener(this);

        setupWebView(rootView);

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean visible)
    {
        super.setUserVisibleHint(visible);
        // Hints that arrive before the fragment is resumed leave the WebView untouched.
        // pauseTimers and resumeTimers apply to every WebView in the process, not just this one.
        if (isResumed())
        {
            if (visible)
            {
                webView.onResume();
                webView.resumeTimers();
                loadUrl(url);
            }
            else
            {
                webView.pauseTimers();
                webView.onPause();
            }
        }
    }
}

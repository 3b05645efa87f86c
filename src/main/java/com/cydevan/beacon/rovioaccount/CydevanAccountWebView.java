/*
 * Hosts a full-window WebView for an account page on top of the Unity activity's root view. It
 * reports the load outcome, HTTP 401 responses and messages from page JavaScript to a listener.
 * loadUrl replaces any earlier WebView with a fresh, invisible one, resets the per-load flags and
 * sends optional headers. The WebViewClient callbacks on this same object then update those flags,
 * and onPageFinished reports onPageLoaded at most once per load. show reveals the view and
 * notifies the page, and a layout listener registered at construction passes visible-frame size
 * changes to the page.
 */
package com.cydevan.beacon.rovioaccount;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.net.HttpURLConnection;
import java.util.HashMap;

public class CydevanAccountWebView extends WebViewClient {
    private static final String TAG = "CydevanAccount/Java";
    private static final boolean DEBUG = false;
    /**
     * Static, so these values are shared by all instances. They hold the last visible frame size
     * sent to the page, and createWebView seeds them with the root view's size.
     */
    private static int mVisibleLayoutWidth = 0;
    private static int mVisibleLayoutHeight = 0;

    /**
     * Per-load flags, reset by loadUrl. m_loaded makes sure onPageLoaded fires at most once for
     * each load.
     */
    private boolean m_receivedError = false;
    /**
     * Only ever set to 401 or left at 0, because both error callbacks store a code only when it
     * equals HTTP_UNAUTHORIZED.
     */
    private int m_receivedHttpErrorCode = 0;
    private boolean m_isRedirected = false;
    private boolean m_loaded = false;

    private WebView m_webView = null;
    private String m_javaScript = null;
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = null;
    private ViewGroup m_viewGroup;
    private CydevanAccountWebViewListenerInterface m_listener = null;
    private CydevanAccountJSTrackingInterface mCydevanAccountJSTrackingInterface = null;
    private Activity m_activity;

    public CydevanAccountWebView(CydevanAccountWebViewListenerInterface listener) {
        m_listener = listener;
        m_activity = UnityPlayer.currentActivity;
        // The root view is both the parent of every WebView created here and the source of its
        // size.
        m_viewGroup = (ViewGroup)m_activity.getWindow().getDecorView().getRootView();
        // Registered once, here, and removed only in destroy, so a single listener serves every
        // WebView that loadUrl creates.
        setAndroidLayoutChangedListener();
    }

    CydevanAccountWebViewListenerInterface getListener() {
        return m_listener;
    }

    void setJavaScript(String javaScript) {
        m_javaScript = javaScript;
    }

    void destroy() {
        // The listener is cleared first, so WebView or bridge callbacks still queued on the UI
        // thread reach no one.
        m_activity.runOnUiThread(() -> {
            m_listener = null;
            if (null != m_viewGroup) {
                if (m_viewGroup.getViewTreeObserver() != null && m_viewGroup.getViewTreeObserver().isAlive()) {
                    m_viewGroup.getViewTreeObserver().removeOnGlobalLayoutListener(
                            mGlobalLayoutListener
                    );
                }
            }
            if (null != m_webView) {
                m_viewGroup.removeView(m_webView);
                m_webView.destroy();
                m_webView = null;
            }
        });
    }

    private void injectCydevanAccountJS(WebView _webview) {
        if (_webview != null) {
            // Runs the stored script through a javascript: URL. If setJavaScript was never called,
            // the concatenation yields "javascript:null".
            _webview.loadUrl("javascript:"+m_javaScript);
        }
    }

    void loadUrl(String url, String appEnv, String authorization, String acceptLanguage) {
        m_activity.runOnUiThread(() -> {
            try {
                // Reset before the new view exists, so flags left over from a previous load cannot
                // trigger or change this load's onPageLoaded.
                m_receivedError = false;
                m_receivedHttpErrorCode = 0;
                m_isRedirected = false;
                m_loaded = false;
                if (null != m_webView) {
                    m_viewGroup.removeView(m_webView);
                    m_webView.destroy();
                }
                m_webView = createWebView();
                // The page loads hidden; it stays invisible until show is called.
                m_webView.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                Log.e(TAG, "Failed to create WebView:" + e.getMessage());
                if (m_listener != null) {
                    m_receivedError = true;
                    if (!m_loaded) {
                        m_loaded = true;
                        m_listener.onPageLoaded(false);
                    }
                }
                return;
            }

            HashMap<String, String> headers = new HashMap<>();
            // Accept-Language and the env header are skipped when null or empty. Authorization is
            // skipped only when null, so an empty string is still sent.
            if (null != acceptLanguage && acceptLanguage.length() > 0) {
                headers.put("Accept-Language", acceptLanguage);
            }
            if (null != appEnv && appEnv.length() > 0) {
                headers.put("Cydevan-App-Env", appEnv);
            }
            if (authorization != null) {
                headers.put("Authorization", authorization);
            }
            m_webView.loadUrl(url, headers);
        });
    }


    void show() {
        m_activity.runOnUiThread(() -> {
            // Call only after loadUrl has created a WebView, because m_webView is used here
            // without a null check.
            m_viewGroup.bringChildToFront(m_webView);
            m_webView.setVisibility(View.VISIBLE);
            m_webView.requestFocus();
            sendWebViewShownMessageToJS();
        });
    }

    void hide() {
        m_activity.runOnUiThread(() -> {
            if (null != m_webView) {
                m_webView.setVisibility(View.INVISIBLE);
            }
        });
    }

    private WebView createWebView() {
        mVisibleLayoutWidth = m_viewGroup.getWidth();
        mVisibleLayoutHeight = m_viewGroup.getHeight();
        // A new bridge object for each WebView; the back-key override below also reaches the
        // listener through it.
        mCydevanAccountJSTrackingInterface = new CydevanAccountJSTrackingInterface();

        WebView _webview = new WebView(m_activity) {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                // The back key is handled like the page's close button
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // The back key goes through the same bridge path as a page message, so the
                    // listener receives "CloseButtonPressed_" on the UI thread. Returning true
                    // consumes the key, so the activity never handles it.
                    if (null != mCydevanAccountJSTrackingInterface)
                    mCydevanAccountJSTrackingInterface.javaScriptMessageReceived("CloseButtonPressed_");
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            }
        };

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        _webview.setLayoutParams(layoutParams);
        // Because this object is the client, the callbacks below update this instance's flags for
        // whichever WebView is current.
        _webview.setWebViewClient(this);
        _webview.setBackgroundColor(Color.TRANSPARENT);
        // Page scripts call
        // window.CydevanAccountJSTrackingInterface.javaScriptMessageReceived(message) to reach the
        // listener.
        _webview.addJavascriptInterface(mCydevanAccountJSTrackingInterface, "CydevanAccountJSTrackingInterface");
        _webview.getSettings().setJavaScriptEnabled(true);
        _webview.getSettings().setAllowFileAccess(false);
        _webview.getSettings().setGeolocationEnabled(false);

        _webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        _webview.setHorizontalScrollBarEnabled(true);
        _webview.setVerticalScrollBarEnabled(true);
        _webview.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

        m_viewGroup.addView(_webview);
        return _webview;
    }

    private void setAndroidLayoutChangedListener() {
        if (m_viewGroup != null) {
            if (m_viewGroup.getViewTreeObserver() != null && m_viewGroup.getViewTreeObserver().isAlive()) {
                m_viewGroup = (ViewGroup)m_activity.getWindow().getDecorView().getRootView();

                // Reports changes of the visible display frame (e.g. soft keyboard) to the page
                mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    private final Rect rect = new Rect();
                    @Override
                    public void onGlobalLayout() {
                        m_viewGroup.getWindowVisibleDisplayFrame(rect);
                        // Sends an update only when the frame differs from the last sent size. For
                        // example, if the root is 1080x2400 and a keyboard shrinks the frame to
                        // 1080x1500, the values are updated and the page receives (1080, 1500,
                        // 1080, 2400). The next layout pass with the same frame sends nothing.
                        if (null != m_webView && (rect.width() != mVisibleLayoutWidth || rect.height() != mVisibleLayoutHeight)) {
                            mVisibleLayoutHeight = rect.height();
                            mVisibleLayoutWidth = rect.width();
                            int rootViewWidth = m_viewGroup.getRootView().getWidth();
                            int rootViewHeight = m_viewGroup.getRootView().getHeight();
                            // The typeof guard makes the call a no-op on pages that do not define
                            // the handler.
                            String layoutChangedScript = "if (typeof CydevanAccount.OnAndroidLayoutChanged === 'function') {CydevanAccount.OnAndroidLayoutChanged(" + mVisibleLayoutWidth + ", " + mVisibleLayoutHeight +"," + rootViewWidth + ", " + rootViewHeight + ");}";
                            m_webView.loadUrl("javascript:" + layoutChangedScript);
                        }
                    }
                };
                m_viewGroup.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
            }
        }
    }

    private void sendWebViewShownMessageToJS() {
        String webViewShownScript = "if (typeof CydevanAccount.OnVisible === 'function') {CydevanAccount.OnVisible();}";
        m_webView.loadUrl("javascript:" + webViewShownScript);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Every in-page navigation is loaded into this same WebView, and returning true stops
        // WebView from handling it a second time. Setting the redirect flag is one of the
        // conditions onPageFinished needs before it reports.
        m_isRedirected = true;
        view.loadUrl(url);

        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Runs at the start of every page load, including redirected ones, so the script is
        // present on each page.
        injectCydevanAccountJS(view);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (m_listener != null) {
            // A first page that finishes with no redirect, error or 401 does not report here. The
            // report waits for a redirect or an error. Redirected and clean gives
            // onPageLoaded(true). A 401 also sets m_receivedError, so it reports false.
            if ((m_isRedirected || m_receivedError || HttpURLConnection.HTTP_UNAUTHORIZED == m_receivedHttpErrorCode) && !m_loaded) {
                m_loaded = true;
                m_listener.onPageLoaded(!m_receivedError);
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.e(TAG, "onReceivedError: error:" + errorCode);

        // Any resource error marks the load as failed. The code is kept only if it equals 401.
        m_receivedError = true;
        if (HttpURLConnection.HTTP_UNAUTHORIZED == errorCode) {
            m_receivedHttpErrorCode = errorCode;
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        Log.e(TAG, "onReceivedHttpError:" + errorResponse.getStatusCode());

        // Only 401 is passed to the listener and marks failure. Other HTTP status codes are only
        // logged and do not affect onPageLoaded.
        if (HttpURLConnection.HTTP_UNAUTHORIZED == errorResponse.getStatusCode()) {
            m_receivedHttpErrorCode = errorResponse.getStatusCode();
            if (m_listener != null) {
                m_listener.onReceivedHttpError(m_receivedHttpErrorCode);
            }
            m_receivedError = true;
        }
    }

    class CydevanAccountJSTrackingInterface {
        @JavascriptInterface
        public void javaScriptMessageReceived(String message) {
            // Bridge calls arrive off the UI thread, so they are posted to it. The listener is
            // checked there so that calls arriving after destroy are dropped.
            m_activity.runOnUiThread(() -> {
                if (m_listener != null) {
                    m_listener.onJavaScriptMessageReceived(message);
                }
            });
        }
    };
}

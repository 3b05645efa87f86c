/*
 * Robolectric tests that drive the account web view plug-in through a recording listener and
 * through the WebView's own client and JavaScript bridge. setUp points UnityPlayer.currentActivity
 * at a fresh activity, builds the plug-in, sets a script and loads a URL, then idles the main
 * looper before taking the decor view's last child as the WebView. Each callback appends one
 * string to calls, so a test checks both which callbacks fired and their order. Tests stand in for
 * page events by calling client methods directly, and idle the looper after plug-in calls whose
 * effects arrive through it.
 */
package com.cydevan.beacon.rovioaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CydevanAccountWebViewTest {
    private static final String URL = "https://account.test/login";
    /**
     * Callback log as "name value" strings in call order; tests compare it whole.
     */
    private final List<String> calls = new ArrayList<>();
    private ViewGroup root;
    private CydevanAccountWebView plugin;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Points the Unity field at the test activity before any plug-in call.
        UnityPlayer.currentActivity = activity;
        root = (ViewGroup) activity.getWindow().getDecorView();
        plugin = new CydevanAccountWebView(new CydevanAccountWebViewListenerInterface() {
            public void onPageLoaded(boolean success) { calls.add("loaded " + success); }
            public void onReceivedHttpError(int statusCode) { calls.add("http " + statusCode); }
            public void onJavaScriptMessageReceived(String message) { calls.add("message " + message); }
        });
        // Set before loadUrl; onPageStartedInjectsTheScript expects this text behind a javascript:
        // prefix.
        plugin.setJavaScript("init();");
        plugin.loadUrl(URL, "staging", "Bearer t", "fi");
        // Runs queued main-thread work so the WebView is in the root before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The newest WebView is the root's last child; each loadUrl adds another, as the first
        // test shows.
        webView = (WebView) root.getChildAt(root.getChildCount() - 1);
        // Taken once here and reused by later steps even after further loads.
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void loadUrlAddsInvisibleWebViewAndSendsHeaders() {
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(webView).getLastAdditionalHttpHeaders();
        assertEquals("Bearer t", headers.get("Authorization"));
        assertEquals("staging", headers.get("Cydevan-App-Env"));
        assertEquals("fi", headers.get("Accept-Language"));

        // Empty environment and language drop their headers, so only Authorization remains.
        plugin.loadUrl(URL, "", "Bearer t", "");
        shadowOf(Looper.getMainLooper()).idle();
        WebView second = (WebView) root.getChildAt(root.getChildCount() - 1);
        assertEquals(Collections.singletonMap("Authorization", "Bearer t"), shadowOf(second).getLastAdditionalHttpHeaders());

        // A null token drops only Authorization; environment and language stay, giving 2 entries.
        plugin.loadUrl(URL, "staging", null, "fi");
        shadowOf(Looper.getMainLooper()).idle();
        WebView bare = (WebView) root.getChildAt(root.getChildCount() - 1);
        assertEquals(URL, shadowOf(bare).getLastLoadedUrl());
        assertEquals(2, shadowOf(bare).getLastAdditionalHttpHeaders().size());
        assertNull(shadowOf(bare).getLastAdditionalHttpHeaders().get("Authorization"));
    }

    @Test
    public void onPageStartedInjectsTheScript() {
        // Page start alone triggers injection of the stored script.
        client.onPageStarted(webView, URL, null);
        assertEquals("javascript:init();", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pageLoadedIsReportedOnceAfterARedirect() {
        // A finish for the first-loaded URL, with no redirect yet, reports nothing.
        client.onPageFinished(webView, URL);
        assertEquals(Collections.emptyList(), calls);

        // True means the plug-in loads the target itself, as the next assertion checks.
        assertTrue(client.shouldOverrideUrlLoading(webView, URL + "/done"));
        assertEquals(URL + "/done", shadowOf(webView).getLastLoadedUrl());
        // Two finishes for the redirected page give one "loaded true", so repeats are not reported
        // again.
        client.onPageFinished(webView, URL + "/done");
        client.onPageFinished(webView, URL + "/done");
        assertEquals(Collections.singletonList("loaded true"), calls);

        calls.clear();
        plugin.loadUrl(URL, "staging", "Bearer t", "fi");
        shadowOf(Looper.getMainLooper()).idle();
        webView = (WebView) root.getChildAt(root.getChildCount() - 1);
        // An error (-2, "host lookup") before the finish makes it report false, even with no
        // redirect this time.
        client.onReceivedError(webView, -2, "host lookup", URL);
        client.onPageFinished(webView, URL);
        assertEquals(Collections.singletonList("loaded false"), calls);
    }

    @Test
    public void http401IsReportedAndFailsThePage() {
        // A 404 is neither forwarded nor enough to report the page as failed.
        client.onReceivedHttpError(webView, null, new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        client.onPageFinished(webView, URL);
        assertEquals(Collections.emptyList(), calls);

        // A 401 is forwarded with its code, then the finish reports false, in that order.
        client.onReceivedHttpError(webView, null, new WebResourceResponse("text/html", "utf-8", 401, "Unauthorized", null, null));
        client.onPageFinished(webView, URL);
        assertEquals(Arrays.asList("http 401", "loaded false"), calls);
    }

    @Test
    public void showAndHide() {
        plugin.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, webView.getVisibility());
        // Showing also calls CydevanAccount.OnVisible() in the page through a javascript: load.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("CydevanAccount.OnVisible();"));

        plugin.hide();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, webView.getVisibility());
    }

    @Test
    public void pageMessagesAndTheBackKeyReachTheListener() {
        // The bridge object registered under this name, called as page script would call it.
        CydevanAccountWebView.CydevanAccountJSTrackingInterface bridge = (CydevanAccountWebView.CydevanAccountJSTrackingInterface)
                shadowOf(webView).getJavascriptInterface("CydevanAccountJSTrackingInterface");
        bridge.javaScriptMessageReceived("Purchase_");
        // Back is consumed (true) and becomes the message CloseButtonPressed_, checked after the
        // looper idles, behind Purchase_.
        assertTrue(webView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("message Purchase_", "message CloseButtonPressed_"), calls);
    }

    @Test
    public void layoutChangeIsSentToThePage() {
        // With no size change the page gets nothing; the last load is still the page URL.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());

        // Landscape changes the sizes, so the next layout pass sends them.
        RuntimeEnvironment.setQualifiers("+land");
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        Rect frame = new Rect();
        root.getWindowVisibleDisplayFrame(frame);
        // Expected text: visible frame width and height, then root width and height, with no space
        // after the second comma, as in (w, h,W, H).
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("CydevanAccount.OnAndroidLayoutChanged("
                + frame.width() + ", " + frame.height() + "," + root.getWidth() + ", " + root.getHeight() + ");"));
    }

    @Test
    public void destroyRemovesTheWebViewAndDropsTheListener() {
        // Taken before destroy to show that later page messages go nowhere.
        CydevanAccountWebView.CydevanAccountJSTrackingInterface bridge = (CydevanAccountWebView.CydevanAccountJSTrackingInterface)
                shadowOf(webView).getJavascriptInterface("CydevanAccountJSTrackingInterface");
        plugin.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(webView.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertNull(plugin.getListener());
        // After destroy a page message reaches no callback, so calls stays empty.
        bridge.javaScriptMessageReceived("Purchase_");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), calls);
    }
}

/*
 * Runs the plug-in's whole life cycle once under Robolectric and prints each step instead of
 * asserting. The order is the one a game follows: set the activity, build the plug-in with a
 * listener, set the script, load, then show, hide and destroy. Between these steps, page events
 * are fired by hand through the WebView client and the JavaScript bridge. The main looper is idled
 * after each plug-in call so queued work is done before the next output.
 */
package com.cydevan.beacon.rovioaccount;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Plays the Unity game's part: creates the plug-in with a listener and calls it as the game would.
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        // The engine's part: the game's activity
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any plug-in call.
        UnityPlayer.currentActivity = activity;
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();

        CydevanAccountWebView plugin = new CydevanAccountWebView(new CydevanAccountWebViewListenerInterface() {
            public void onPageLoaded(boolean success) { System.out.println("onPageLoaded " + success); }
            public void onReceivedHttpError(int statusCode) { System.out.println("onReceivedHttpError " + statusCode); }
            public void onJavaScriptMessageReceived(String message) { System.out.println("onJavaScriptMessageReceived " + message); }
        });
        plugin.setJavaScript("CydevanAccount.Init();");
        plugin.loadUrl("https://account.example/login", "staging", "Bearer token", "en-US");
        // Runs queued main-thread work so the WebView exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = (WebView) root.getChildAt(root.getChildCount() - 1);
        System.out.println("loaded " + shadowOf(webView).getLastLoadedUrl() + " with headers " + shadowOf(webView).getLastAdditionalHttpHeaders());

        // The WebView's part: a redirect, then the page starts and finishes
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Return value ignored; the plug-in loads the redirect target itself.
        client.shouldOverrideUrlLoading(webView, "https://account.example/home");
        // Page start makes the plug-in load the script as a javascript: URL, printed next.
        client.onPageStarted(webView, "https://account.example/home", null);
        System.out.println("injected " + shadowOf(webView).getLastLoadedUrl());
        // By the tests, this finish after the redirect is the one reported as onPageLoaded true.
        client.onPageFinished(webView, "https://account.example/home");
        shadowOf(Looper.getMainLooper()).idle();

        plugin.show();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("shown, visible " + (webView.getVisibility() == View.VISIBLE) + ", sent " + shadowOf(webView).getLastLoadedUrl());

        ((CydevanAccountWebView.CydevanAccountJSTrackingInterface) shadowOf(webView)
                .getJavascriptInterface("CydevanAccountJSTrackingInterface")).javaScriptMessageReceived("LoggedIn_");
        shadowOf(Looper.getMainLooper()).idle();
        // The back key reaches the listener as the message CloseButtonPressed_.
        webView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();

        plugin.hide();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("hidden, visible " + (webView.getVisibility() == View.VISIBLE));
        plugin.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Expected false, since destroy takes the WebView out of the root.
        System.out.println("destroyed, WebView in the root view: " + (webView.getParent() == root));
    }
}

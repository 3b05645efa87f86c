/*
 * Callbacks for page-load results, forwarded HTTP errors and messages from page script.
 */
package com.cydevan.beacon.rovioaccount;

public interface CydevanAccountWebViewListenerInterface {
    void onPageLoaded(boolean success);

    void onReceivedHttpError(int statusCode);

    void onJavaScriptMessageReceived(String message);
}

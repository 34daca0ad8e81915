/*
 * Receives JSON commands from page JavaScript through androidInterface.command, wraps each one in
 * a BridgeRequest, and passes it with the owning BrowserView to the request handler.
 */
package com.fenlenix.dynamicengine.view;

import android.webkit.JavascriptInterface;

public class DEWebViewJSInterface {
    
    private BrowserView webView;
    private UrlNavigationListener requestHandler;

    public DEWebViewJSInterface(BrowserView webView) {
        this.webView = webView;
    }

    @JavascriptInterface
    public void command(String json) {
        BridgeRequest request = new BridgeRequest(json);
        // Commands that arrive before a handler is set are dropped.
        if (requestHandler != null) {
            requestHandler.onNavigate(request, webView);
        }
    }
    
    public void setRequestHandler(UrlNavigationListener requestHandler) {
        this.requestHandler = requestHandler;
    }
    
}

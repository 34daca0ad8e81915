package com.fenlenix.dynamicengine.view;

import android.view.View;

import com.fenlenix.dynamicengine.security.PermissionRequester;

public interface BrowserView {
    
    void onPause();

    void onResume();

    void onDestroy();

    View getView();

    /**
     * Request permissions using this handler
     * 
     * @param securityHandler
     */
    void setSecurityHandler(PermissionRequester securityHandler);

    /**
     * Pages load requests using this handler
     * @param requestHandler
     */
    void setRequestHandler(UrlNavigationListener requestHandler);

    void runJavascript(String js);

    void evaluateJavascript(String js, JsResultCallback callback);
    
    UrlNavigationListener getRequestHandler();

    /**
     * Load a new page
     * @param url
     */
    void loadUrl(String url);

    /**
     * Current page name, taken from the loaded url
     * @return
     */
    String getCurrentPage();

    void reload();

    public interface JsResultCallback {
        void onResult(String resultString);
    }
    
}

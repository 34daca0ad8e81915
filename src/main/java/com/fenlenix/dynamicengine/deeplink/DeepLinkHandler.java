package com.fenlenix.dynamicengine.deeplink;

import com.fenlenix.dynamicengine.view.BrowserView;

/**
 * Base of all deep link handlers
 */
public interface DeepLinkHandler {

    /**
     * Handles a deep link
     * @param browserView The view we want to change
     * @param url The deep link url
     */
    void handle(BrowserView browserView, String url);

    /**
     * Interrogates the deep link handler if it can handle the given url
     * @param url The deep link url
     * @return true if it can handle the given url
     */
    boolean canHandle(String url);

}

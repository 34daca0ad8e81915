package com.fenlenix.dynamicengine.bridge;

/**
 * Receives a text message, e.g. the URL rules of {@link UrlRuleChecker}.
 */
public interface MessageCallback {

    void onMessage(String message);
}

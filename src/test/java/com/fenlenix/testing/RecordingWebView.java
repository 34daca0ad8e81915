/*
 * Shadows WebView so that every script passed to evaluateJavascript is appended to a list in call
 * order. scripts() hands out a snapshot copy, which AppDriver decodes into the bridge calls a page
 * received.
 */
package com.fenlenix.testing;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Keeps every script the app runs in a WebView, in order (ShadowWebView keeps only the last). */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    @RealObject private WebView realWebView;
    private final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (scripts) {
            scripts.add(script);
        }
        // Passing the call on keeps ShadowWebView's own record of the last script.
        super.evaluateJavascript(script, callback);
    }

    public List<String> scripts() {
        synchronized (scripts) {
            return new ArrayList<>(scripts);
        }
    }
}

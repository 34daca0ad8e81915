/*
 * Supplies browser views by delegating to AndroidBrowserView.create, and inherits the fixed
 * registry name and initialization from its base.
 */
package com.fenlenix.dynamicengine.provider.defaults;

import android.content.Context;

import com.fenlenix.dynamicengine.provider.WebViewProvider;
import com.fenlenix.dynamicengine.view.AndroidBrowserView;
import com.fenlenix.dynamicengine.view.BrowserView;

public class DefaultWebViewProvider extends WebViewProvider {
  @Override
  public BrowserView createWebView(Context context) {
    return AndroidBrowserView.create(context);
  }
}

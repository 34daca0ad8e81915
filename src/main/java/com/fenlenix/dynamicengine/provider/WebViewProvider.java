/*
 * Base for providers that build browser views. Every subclass reports the same name unless it
 * overrides getName, so the registry holds at most one of them.
 */
package com.fenlenix.dynamicengine.provider;

import android.content.Context;

import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.view.AndroidBrowserView;
import com.fenlenix.dynamicengine.view.BrowserView;

public abstract class WebViewProvider implements NamedProvider<BrowserView> {

  @Override
  public String getName() {
    return "DEWebViewProvider";
  }

  public abstract BrowserView createWebView(Context context);

  public Class<? extends BrowserView> getViewClass() {
    return AndroidBrowserView.class;
  }

  /**
   * Only logs the context's class name; subclasses may override it to do real setup.
   */
  public void initialize(Context context) {
    AppLogger.debug("AppInit", context.getClass().getCanonicalName());
  }

}

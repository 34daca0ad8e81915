/*
 * Keeps one process-wide map from provider name to provider, filled through subscribeProvider and
 * read through getProvider. subscribeWebView registers and initializes the default web-view
 * provider at most once per registry instance, guarded by the subscribed flag.
 */
package com.fenlenix.dynamicengine.provider;

import android.app.Activity;

import com.fenlenix.dynamicengine.provider.defaults.DefaultWebViewProvider;
import com.fenlenix.dynamicengine.utils.AppLogger;

import java.util.HashMap;
import java.util.Map;

public class ProviderRegistry {
  private static ProviderRegistry instance;
  private Map<String, NamedProvider> providers;
  private boolean subscribed = false;

  private ProviderRegistry() {
    this.providers = new HashMap<>();
  }

  public static synchronized ProviderRegistry getInstance() {
    if (instance == null) {
      instance = new ProviderRegistry();
    }
    return instance;
  }

  /**
   * Returns null when no provider was registered under the name.
   */
  public NamedProvider getProvider(String name) {
    return this.providers.get(name);
  }

  /**
   * Later calls return at once. If a provider named "DEWebViewProvider" is already registered,
   * subscribeProvider keeps it, and that existing provider is the one initialized here.
   */
  public synchronized void subscribeWebView(Activity activity) {
    if (subscribed) {
      return;
    }
    AppLogger.info("Subscibe DEWebViewProvider");
    getInstance().subscribeProvider(new DefaultWebViewProvider());
    ((WebViewProvider) getInstance().getProvider("DEWebViewProvider")).initialize(activity);
    AppLogger.info("Subscibe DEWebViewProvider finished");
    subscribed = true;
  }

  /**
   * Returns false and keeps the existing entry when the name is taken, so the first provider
   * registered under a name wins.
   */
  public boolean subscribeProvider(NamedProvider provider) {
    if(this.providers.containsKey(provider.getName())) {
      AppLogger.warn("subscribeProvider", "Provider " + provider.getName() + " already subscribed: skip this");

      return false;
    }

    this.providers.put(provider.getName(), provider);

    return true;
  }
}

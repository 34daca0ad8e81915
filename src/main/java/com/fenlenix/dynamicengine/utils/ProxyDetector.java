/*
 * Tells whether connections to a URL would go through a proxy and shows a blocking error dialog.
 * initialize creates the single instance from a Context, and getInstance returns it but throws
 * until initialize has run. getProxy asks the system ProxySelector on API 12 and up, reads the
 * global proxy setting on older platforms, and falls back to Proxy.NO_PROXY. The dialog reference
 * is static, so showProxyDialog and dismissDialog share one dialog even after re-initialization.
 */
package com.fenlenix.dynamicengine.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.fenlenix.dynamicengine.bridge.AppConfig;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class ProxyDetector {

    private static ProxyDetector instance;

    private Context context;

    private static AlertDialog dialog;

    private ProxyDetector(Context aContext) {
        if (aContext == null) {
            throw new IllegalArgumentException("Cannot initialize ProxyDetector. The context parameter needs to be non null.");
        }
        context = aContext;
    }

    public static ProxyDetector getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Proxy Detector not initialized. Call initialize().");
        }
        return instance;
    }

    /**
     * Each call replaces the instance, so the context passed last is the one used for resources
     * and dialogs.
     */
    public static void initialize(Context aContext) {
        instance = new ProxyDetector(aContext);
    }

    private Proxy selectProxy(URI aURI) {
        // Only the first proxy the selector offers is used. An empty list gives null, which
        // getProxy turns into NO_PROXY.
        List<Proxy> proxies = ProxySelector.getDefault().select(aURI);
        Proxy result = null;
        if (proxies.size() > 0) {
            result = proxies.get(0);
        }
        return result;
    }

    @Deprecated
    private Proxy getLegacyProxy() {
        Proxy proxy = null;
        // The setting holds "host:port". Example: "proxyhost:8080" becomes an HTTP proxy at
        // proxyhost, port 8080. A non-numeric port, or any value that does not split into exactly
        // two parts, leaves the result null.
        String host = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.HTTP_PROXY);
        if (!TextUtils.isEmpty(host) && host.contains(":")) {
            String[] hostAndPort = host.split(":");
            if (hostAndPort.length == 2) {
                String hostname = hostAndPort[0];
                try {
                    int port = Integer.parseInt(hostAndPort[1]);
                    proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(hostname, port));
                } catch (NumberFormatException nfe) {
                }
            }
        }
        return proxy;
    }

    public Proxy getProxy(URI aURI) {
        Proxy proxy = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            proxy = selectProxy(aURI);
        } else {
            proxy = getLegacyProxy();
        }
        // The result is never null, so callers can always call type() on it.
        if (proxy == null) {
            proxy = Proxy.NO_PROXY;
        }
        return proxy;
    }

    public boolean usesProxy(String aURL) {
        try {
            URI url = new URI(aURL);
            // Any type other than DIRECT counts as a proxy, HTTP and SOCKS alike. The lookup goes
            // through getInstance, so it uses the current singleton and not necessarily this
            // object.
            return (ProxyDetector.getInstance().getProxy(url).type() != Proxy.Type.DIRECT);
        } catch (URISyntaxException e) {
            //We play safe
            return true;
        }
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void showProxyDialog() {

        // Dismissing an earlier dialog first keeps at most one on screen.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        String title;
        String message;

        // A nonzero getProxyMessageResId value is used as a string resource id for the message,
        // and a nonzero getProxyTitleResId as one for the title. Zero keeps the built-in text.
        if(AppConfig.getInstance().getProxyMessageResId() != 0){
            message = context.getResources().getString(AppConfig.getInstance().getProxyMessageResId());
        } else {
            message = "This application cannot be loaded if a proxy is set on the device.";
        }

        if(AppConfig.getInstance().getProxyTitleResId() != 0){
            title = context.getResources().getString(AppConfig.getInstance().getProxyTitleResId());
        } else {
            title = "Error";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle(title);
        // Because it is not cancelable, back or an outside tap won't close it; it stays until
        // dismissDialog runs.
        builder.setCancelable(false);
        dialog = builder.show();
    }
}

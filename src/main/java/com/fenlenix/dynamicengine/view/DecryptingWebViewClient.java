/*
 * Page client that serves app asset files through the AES decryptor. shouldInterceptRequest
 * answers asset URLs with decrypted content whose MIME type comes from the file extension, and
 * leaves other URLs to the base client. URLs for which the rule checker reports isAllowed are not
 * decrypted.
 */
package com.fenlenix.dynamicengine.view;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;

import com.fenlenix.dynamicengine.bridge.AssetPaths;
import com.fenlenix.dynamicengine.bridge.MessageCallback;
import com.fenlenix.dynamicengine.bridge.UrlRuleChecker;
import com.fenlenix.dynamicengine.security.AesDecryptor;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.bridge.AppConfig;

public class DecryptingWebViewClient extends PageWebViewClient {

    private AesDecryptor decryptor;
    private UrlRuleChecker urlFilter;

    public DecryptingWebViewClient(BrowserView bridge, MessageCallback messageCallback) {
        super(bridge);
        try {
            decryptor = AesDecryptor.create();
            // The message callback is cast to UrlRuleChecker, and AndroidBrowserView passes the
            // configured URL rule checker here.
            urlFilter = (UrlRuleChecker) messageCallback;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Removes all parameters from a url.
     * It assumes the parameters are passed after a "?" char.
     *  
     * @param url
     * @return the same {@code url} argument, when it is passed 
     * with no parameters, otherwise the part of the url preceding the "?" character.
     */
    private static String stripParameters(String url) {
        // Example: "a/page.html?x=1" becomes "a/page.html", while a fragment after # is kept.
        int parametersIndex = url.indexOf("?");
        if (parametersIndex >= 0 ) {
            return url.substring(0, parametersIndex);
        }
        return url;
    }
    
    private boolean shouldSkipUrl(String url, WebView view) {
        // True means the URL is passed through unchanged rather than decrypted.
        return urlFilter.isAllowed(url);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private WebResourceResponse createDecryptedFileResponse(String url) {
        AppLogger.debug("createDecryptedFileResponse", "url: " + url);
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // An unknown extension gives a null MIME type, which is passed to the response as it is.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ByteArrayInputStream textInputStream = decryptor.decryptAssetStream(url);
        return new WebResourceResponse(mime, "UTF-8", textInputStream);
    }
    
    protected boolean isAssetUrl(WebView view, String url) {
        return url.startsWith(AssetPaths.getAssetBasePath(view.getContext()));
    }
    
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        AppLogger.info("shouldInterceptRequest", "url: " + url);

        // Asset encryption is checked again for each request, from the global configuration.
        if (AppConfig.getInstance().isAssetEncryption() && isAssetUrl(view, url) && !shouldSkipUrl(url, view)) {
            // Query parameters are removed so the decryptor receives the plain asset path.
            String assetUrl = stripParameters(url);
            return createDecryptedFileResponse(assetUrl);
        }
        
        return super.shouldInterceptRequest(view, url);
    }

}

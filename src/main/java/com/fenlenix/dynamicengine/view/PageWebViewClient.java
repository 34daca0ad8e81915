/*
 * Decides, for each URL the page tries to navigate to, whether the WebView loads it or the app
 * handles it. Checks run in a fixed order: debug mode, remote-asset web URLs, tel, allowed web
 * URLs, mailto, registered deep-link handlers, and finally a BridgeRequest passed to the
 * UrlNavigationListener. The first match wins. The authorizer and listener are set after
 * construction and only read here.
 */
package com.fenlenix.dynamicengine.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.bridge.PatternFilter;
import com.fenlenix.dynamicengine.deeplink.DeepLinkHandler;
import com.fenlenix.dynamicengine.deeplink.DeepLinkRegistry;
import com.fenlenix.dynamicengine.security.PermissionRequester;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.utils.DeviceUtils;
import com.fenlenix.dynamicengine.utils.MailHelper;

public class PageWebViewClient extends WebViewClient {
	
	private String httpPrefix = "http://";
	private String httpsPrefix = "https://";
	private String telPrefix = "tel:";  
	private String mailtoPrefix = "mailto:";
	
	private BrowserView pageView;
	private PermissionRequester authorizer;
	private DeepLinkRegistry schemeRegistry;
	private UrlNavigationListener urlHandler;

	public PageWebViewClient(BrowserView pageView) {
		this.pageView = pageView;
		schemeRegistry = DeepLinkRegistry.getInstance();
	}
	
	/**
	 * With a null context nothing is started, yet the caller still reports the URL as handled.
	 */
	private void launchViewIntent(WebView view, String url) {
		Context context = view.getContext();
		if(context != null) {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);			
			intent.setData(Uri.parse(url));
			context.startActivity(intent);	
		}
	}
	
	private boolean isMailto(String url) {
		return url.startsWith(mailtoPrefix);
	}
	
	private void openMailto(String url) {
		MailHelper.composeMail(MailTo.parse(url));
	}
	
	private boolean isTel(String url) {
		return url.startsWith(telPrefix);
	}
	
	/**
	 * True only for http or https URLs that match a configured pattern. A web URL that fails the
	 * filter is logged, returns false, and then falls through to the later checks.
	 */
	private boolean isAllowedHttpUrl(String url) {
		
		boolean isHttp = url.startsWith(httpPrefix) || url.startsWith(httpsPrefix);
		
		if(isHttp) {
						
			if(PatternFilter.matchesAnyPattern(url)) {
				return true;
			} else {
				
				AppLogger.warn("Not authorized to load url " + url);
				
				return false;
			}
			
		} else {
			return false;
		}
		
	}
	
	public UrlNavigationListener getUrlHandler() {
		return urlHandler;
	}
	
	public void setAuthorizer(PermissionRequester authorizer) {
		this.authorizer = authorizer;
	}
	
	public void setUrlHandler(UrlNavigationListener urlHandler) {
		this.urlHandler = urlHandler;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		
		// With a debug base URL set, every URL loads inside the WebView and none of the routing
		// below runs.
		if(AppConfig.getInstance().getDebugBaseUrl() != null) { 
			return false;
		}
		
		// With remote assets, permitted web URLs stay in the WebView instead of opening outside at the
		// ACTION_VIEW step.
		if(AppConfig.getInstance().isRemoteAssets() && isAllowedHttpUrl(url)) {
			return false;
		}
		
		// If neither call path applies, the tel URL is not consumed here and continues to the
		// deep-link and bridge checks.
		if(isTel(url)) {
			// check if phone only device or tablet
			if (Build.VERSION.SDK_INT >= 23
	                && DeviceUtils.hasFeature(view.getContext(), PackageManager.FEATURE_TELEPHONY)) {
	                // only use the checked call API if present
	                DeviceUtils.startCallChecked(view.getContext(),
				                Uri.parse(url), authorizer);
	            return true;
            } else if (DeviceUtils.canPlaceCall(view.getContext())) {
            	DeviceUtils.startCall(view.getContext(), Uri.parse(url));
            	return true;
            }
		}
		
		// Outside the remote-asset case, allowed web URLs open in another app via ACTION_VIEW
		// rather than in this WebView.
		if(isAllowedHttpUrl(url)) {
			launchViewIntent(view, url);
			return true;
		}
		
		if(isMailto(url)) {
			openMailto(url);
			return true;
		}
		
		DeepLinkHandler handler = schemeRegistry.findHandler(url);
		if(handler != null) {
			handler.handle(pageView, url);
			return true;
		}
				
		// Anything not claimed above becomes a bridge request; true is returned even with no
		// listener, so the WebView never loads such a URL itself.
		BridgeRequest request = new BridgeRequest(url);
		if(urlHandler != null) {
			urlHandler.onNavigate(request, pageView);
		} 
		
		return true;
	}
	
}

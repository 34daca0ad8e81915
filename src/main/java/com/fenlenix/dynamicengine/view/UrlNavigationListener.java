/*
 * Receives navigation URLs that no other rule claimed, as bridge requests.
 */
package com.fenlenix.dynamicengine.view;

public interface UrlNavigationListener {

	void onNavigate(BridgeRequest request, BrowserView view);
	
}

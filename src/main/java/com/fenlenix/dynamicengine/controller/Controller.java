/*
 * Base class for native screens or actions that a web page can start by key. A subclass either
 * supplies an Intent to launch plus a parser for its activity result, or runs directly through
 * execute; ControllerManager drives both paths. notifyEvent sends events back to the page through
 * the web view held by AssetPaths.
 */
package com.fenlenix.dynamicengine.controller;

import android.content.Intent;

import com.fenlenix.dynamicengine.bridge.AssetPaths;
import com.fenlenix.dynamicengine.security.PermissionRequester;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.view.BrowserView;

import org.json.JSONObject;

public abstract class Controller {

    public interface ResultCallback {
        void onResult(JSONObject result, String errorCode, String errorDescr);
    }

    /**
     * Page-side function that notifyEvent calls.
     */
    private static final String NATIVE_EVENT = "DEExternalControllerService._nativeEvent";

    private String controllerKey;
	private PermissionRequester permissionManager;
	
	public Controller(String controllerKey) {
		this.controllerKey = controllerKey;
    }

    public String getControllerKey() {
        return controllerKey;
    }
    
    public void attachPermissionManager(PermissionRequester permissionManager) {
    	this.permissionManager = permissionManager;
    }

    public abstract Intent buildIntent(JSONObject jsonData);
    public abstract JSONObject parseResult(int resultCode, Intent data);

	/**
	 * With no permission manager set, this null default lets ControllerManager launch the
	 * controller at once.
	 */
	public String[] getRequiredPermissions() {
		return null;
	}

    public PermissionRequester getPermissionManager() {
        return permissionManager;
    }

    public void setPermissionManager(PermissionRequester permissionManager) {
        this.permissionManager = permissionManager;
    }

    public void notifyEvent(String name, JSONObject data) {
        if (name == null)
            return;
        String jsonString;
        if (data != null)
            jsonString = data.toString();
        else
            jsonString = "null";
        // For key cam, name done and data {"ok":true}, this builds
        // DEExternalControllerService._nativeEvent('cam', 'done', {"ok":true}). Null data becomes
        // the literal null.
        String script = NATIVE_EVENT + "('" + controllerKey + "', '" + name + "', " + jsonString + ")";
        BrowserView browser = AssetPaths.getWebView();
        // Events are dropped with a warning when no view has been set in AssetPaths.
        if (browser != null)
            browser.runJavascript(script);
        else
            AppLogger.warn("Trying to notify event to webview but no webview is loaded.");
    }

    public abstract void execute(JSONObject jsonData, ResultCallback callback);
    
}

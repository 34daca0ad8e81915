/*
 * Starts continuous location updates for the web view after the fine and coarse location
 * permissions given to the base class are granted. Without the mock flag, LocationTracker starts
 * tracking for the view. With it, the page's DENativeMockInternal.startLocationUpdate() runs
 * instead, and its result is only logged, never forwarded.
 */
package com.fenlenix.dynamicengine.location;

import android.Manifest;

import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.security.PermissionRequestHandler;
import com.fenlenix.dynamicengine.security.PermissionRequester;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.view.BridgeRequest;
import com.fenlenix.dynamicengine.view.BrowserView;

public class StartLocationUpdateHandler extends PermissionRequestHandler {

    private static final String[] LOCATION_PERMISSIONS = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};


    public StartLocationUpdateHandler(PermissionRequester requester) {
        super(requester, LOCATION_PERMISSIONS);
    }


    @Override
    public void onPermissionGranted(BridgeRequest data, BrowserView view) {
        if (AppConfig.getInstance().getFeatureFlags().isMockEnabled()) {
            runMockStartLocation(view);
        } else {
            LocationTracker.getInstance().startTracking(view);
        }
    }

    private void runMockStartLocation(final BrowserView view) {
        // A null view leaves no page to run the mock on, so the request is dropped silently.
        if (view != null) {
            view.evaluateJavascript("DENativeMockInternal.startLocationUpdate()", new BrowserView.JsResultCallback() {
                @Override
                public void onResult(String result) {
                    AppLogger.debug("invokeMockLocationStart invoked");
                }
            });

        }
    }
}

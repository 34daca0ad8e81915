/*
 * Stops location updates for the web view, declared with the same fine and coarse location
 * permission list as starting them. Without the mock flag, LocationTracker.release() ends
 * tracking. With it, the page's DENativeMockInternal.stopLocationUpdate() runs, and its result is
 * only logged.
 */
package com.fenlenix.dynamicengine.location;

import android.Manifest;

import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.security.PermissionRequestHandler;
import com.fenlenix.dynamicengine.security.PermissionRequester;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.view.BridgeRequest;
import com.fenlenix.dynamicengine.view.BrowserView;

public class StopLocationUpdateHandler extends PermissionRequestHandler {

    /**
     * Same two permissions as the start handler, so stop passes through the same permission step
     * as start.
     */
    private static final String[] LOCATION_PERMISSIONS = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    public StopLocationUpdateHandler(PermissionRequester requester) {
        super(requester, LOCATION_PERMISSIONS);
    }


    @Override
    public void onPermissionGranted(BridgeRequest data, BrowserView view) {
        if (AppConfig.getInstance().getFeatureFlags().isMockEnabled()) {
            runMockStopLocation(view);
        } else {
            LocationTracker.getInstance().release();
        }
    }

    private void runMockStopLocation(final BrowserView view) {
        // As in the start handler, a null view skips the mock entirely and nothing is reported
        // back.
        if (view != null) {
            view.evaluateJavascript("DENativeMockInternal.stopLocationUpdate()", new BrowserView.JsResultCallback() {
                @Override
                public void onResult(String result) {
                    AppLogger.debug("invokeMockLocationStop invoked");
                }
            });

        }
    }


}

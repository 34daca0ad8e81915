/*
 * Answers a location request from the web view once the fine and coarse location permissions given
 * to the base class are granted. With the mock feature flag on, it asks the page's own JavaScript
 * mock for coordinates and pushes them back to the page through Communicator.newLocation.
 * Otherwise LocationTracker handles the request for the view.
 */
package com.fenlenix.dynamicengine.location;

import android.Manifest;

import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.security.PermissionRequestHandler;
import com.fenlenix.dynamicengine.security.PermissionRequester;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.view.BridgeRequest;
import com.fenlenix.dynamicengine.view.BrowserView;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetLocationHandler extends PermissionRequestHandler {

    /**
     * Fine and coarse location are both handed to the base class as the permissions this request
     * needs.
     */
    private static final String[] LOCATION_PERMISSIONS = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};


    public GetLocationHandler(PermissionRequester requester) {
        super(requester, LOCATION_PERMISSIONS);
    }


    @Override
    public void onPermissionGranted(BridgeRequest data, BrowserView view) {
        if (AppConfig.getInstance().getFeatureFlags().isMockEnabled()) {
            runMockGetLocation(view);
        } else {
            LocationTracker.getInstance().requestLocation(view);
        }
    }

    private void runMockGetLocation(final BrowserView view) {
        // A null view leaves no page to query, so the mock request is dropped without any log.
        if (view != null) {
            view.evaluateJavascript("DENativeMockInternal.getLocation()", new BrowserView.JsResultCallback() {
                @Override
                public void onResult(String result) {
                    AppLogger.debug("invokeGetLocation invoked");
                    try {
                        JSONObject obj = new JSONObject(result);
                        JSONArray coordsArray = obj.getJSONArray("coords");
                        // optDouble falls back to 0 for a missing or non-numeric entry, so a
                        // result like {"coords":[45.1]} yields lat 45.1 and lon 0.
                        Double lat = coordsArray.optDouble(0, 0);
                        Double lon = coordsArray.optDouble(1, 0);


                        // Both zero means neither coordinate decoded, so nothing is sent to the
                        // page; a reading of exactly 0,0 is dropped the same way.
                        if (lat == 0 && lon == 0) {
                            AppLogger.warn("invokeGetLocation in mock failed to decode result");
                            return;
                        }

                        String javascript = AppLogger.buildNativeCall("Communicator.newLocation", Double.toString(lat), Double.toString(lon));
                        view.runJavascript(javascript);

                    } catch (Exception ex) {
                        AppLogger.error("nvokeGetLocation in mock failed", ex);
                    }


                }
            });


        }
    }
}

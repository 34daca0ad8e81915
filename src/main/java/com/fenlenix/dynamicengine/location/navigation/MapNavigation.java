/*
 * Turns bridge requests from the web page into map views. Each of the four handlers parses the
 * JSON string in the request's first parameter, builds a maps query string, and passes it to
 * openMap, which opens it as a maps URL through an ACTION_VIEW intent on the plugin's activity. A
 * malformed or incomplete request only prints a stack trace, so no map opens and nothing is
 * reported back to the page.
 */
package com.fenlenix.dynamicengine.location.navigation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.fenlenix.dynamicengine.Plugin;
import com.fenlenix.dynamicengine.view.BridgeRequest;
import com.fenlenix.dynamicengine.view.BrowserView;
import com.fenlenix.dynamicengine.view.RequestRouter.RequestHandler;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the methods for navigating to the address passed as argument.
 */
public class MapNavigation extends Plugin {

    public MapNavigation(Activity activity, int securityLevel) {
        super(activity, securityLevel);
    }

    // handle the open browser result
    @Override
    public void onActivityResult(int requestId, Intent intent) {
        // nothing to do here, we're not waiting for any result
    }

    /**
     * Registers four handlers under their bridge names. Two give directions (daddr, optional
     * saddr) and two show a single place (q).
     */
    @Override
    protected void populate(Map<String, RequestHandler> handlers) {
        handlers.put("LocationService.navigateToAddress", new RequestHandler() {

            @Override
            public void onRequest(BridgeRequest request, BrowserView browserView) {
                // The whole argument object arrives as one JSON string in parameter 0.
                String jsonData = request.getParam(0);

                try {
                    JSONObject json = new JSONObject(jsonData);
                    // The destination is required and the source is optional. Values are URL-encoded:
                    // {"destinationAddress":"A 1","sourceAddress":"B"} gives "daddr=A%201&saddr=B".
                    String query = "daddr=" + Uri.encode(json.getString("destinationAddress"));
                    if (json.has("sourceAddress")) {
                        query += "&saddr=" + Uri.encode(json.getString("sourceAddress"));
                    }

                    openMap(query);
                } catch (JSONException e) {
                    // A missing required key, such as destinationAddress, also lands here.
                    e.printStackTrace();
                }
            }
        });

        handlers.put("LocationService.navigateToCoordinates", new RequestHandler() {

            @Override
            public void onRequest(BridgeRequest request, BrowserView browserView) {
                String jsonData = request.getParam(0);

                try {
                    JSONObject json = new JSONObject(jsonData);
                    JSONObject dest = json.getJSONObject("destinationCoordinates");
                    // Coordinates are not URL-encoded because they are only digits, signs, dots
                    // and a comma. Example: {"latitude":1.5,"longitude":-2.0} gives
                    // daddr=1.5,-2.0.
                    String query = "daddr=" + coordinatesToString(dest);
                    // The source is optional. Without it, only the destination is sent.
                    if (json.has("sourceCoordinates")) {
                        JSONObject source = json.getJSONObject("sourceCoordinates");
                        query += "&saddr=" + coordinatesToString(source);
                    }

                    openMap(query);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        handlers.put("LocationService.mapAddress", new RequestHandler() {

            @Override
            public void onRequest(BridgeRequest request, BrowserView browserView) {
                String jsonData = request.getParam(0);

                try {
                    JSONObject json = new JSONObject(jsonData);
                    // Example: {"address":"A 1"} gives q=A%201.
                    String query = "q=" + Uri.encode(json.getString("address"));

                    openMap(query);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        handlers.put("LocationService.mapCoordinates", new RequestHandler() {

            @Override
            public void onRequest(BridgeRequest request, BrowserView browserView) {
                String jsonData = request.getParam(0);

                try {
                    JSONObject json = new JSONObject(jsonData);
                    JSONObject coordinates = json.getJSONObject("coordinates");
                    // The loc: prefix marks the query as a position. Example: latitude 1.5 and
                    // longitude -2.0 give q=loc:1.5,-2.0.
                    String query = "q=loc:" + coordinatesToString(coordinates);

                    openMap(query);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Both keys are required. A missing or non-numeric value throws JSONException, which the
     * calling handler catches.
     */
    private String coordinatesToString(JSONObject coordinates) throws JSONException {
        return coordinates.getDouble("latitude") + "," + coordinates.getDouble("longitude");
    }

    private void openMap(String query) {
        // The system picks which installed app handles the maps URL.
        Intent navigationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?" + query));
        activity.startActivity(navigationIntent);
    }

}

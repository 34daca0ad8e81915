/*
 * Answers the "networkReachable" operation with the current connection kind. The constructor
 * registers a handler in operationHandlers that builds the JSON object {"networkReachable": value}
 * and wraps it with createOkResponse. The value is "CELLULAR" or "WIFI" from ConnectivityChecker,
 * and "NO_CONNECTION" for any other connection type.
 */
package com.fenlenix.dynamicengine.network;

import com.fenlenix.dynamicengine.service.OperationService;
import com.fenlenix.dynamicengine.service.ServiceRequest;
import com.fenlenix.dynamicengine.service.ServiceResponse;
import com.fenlenix.dynamicengine.view.BrowserView;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkReachability extends OperationService {
    private static NetworkReachability instance;

    NetworkReachability() {
        operationHandlers.put("networkReachable", new ServiceRequest.OperationHandler() {
            @Override
            public ServiceResponse handle(ServiceRequest request, BrowserView browserView) {
                return createResponse(request);
            }
        });
    }

    private ServiceResponse createResponse(ServiceRequest request) {
        JSONObject json = new JSONObject();
        String connection = connectionType();

        try {
            json.put("networkReachable", connection);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return createOkResponse(request, json);
    }

    public static NetworkReachability getInstance() {
        // The first call creates the instance, and every later call returns that same one.
        if (instance == null) {
            instance = new NetworkReachability();
        }
        return instance;
    }

    private String connectionType() {
        ConnectivityChecker.ConnectionType connection = ConnectivityChecker.getInstance().getConnectionType();

        switch (connection) {
            case CellularDataConnection:
                return "CELLULAR";
            case WifiDataConnection:
                return "WIFI";
        }
        // Reached by every enum constant other than the two cases above.
        return "NO_CONNECTION";
    }

}

package com.fenlenix.almasraf;

import com.fenlenix.testing.AppDriver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The page's side of the ExternalControllerService bridge service: sends one request envelope and
 * returns the DEBaseService.serviceResponse answer that carries the same requestKey.
 */
public class ControllerCalls {
    private static final String RESPONSE = "DEBaseService.serviceResponse(";
    private static int requests;

    /** operation is "sendData" or "presentController"; data is the controller's data. */
    public static String send(AppDriver app, String operation, String controllerKey, JSONObject data) {
        String requestKey = "k" + (++requests);
        try {
            JSONObject requestData = new JSONObject().put("controllerKey", controllerKey).put("data", data);
            JSONObject envelope = new JSONObject().put("serviceName", "ExternalControllerService")
                    .put("requestKey", requestKey).put("serviceOperation", operation).put("requestData", requestData);
            app.command("ExternalControllerService", envelope.toString());
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return requestKey;
    }

    /** Waits for the answer to the request with this key. */
    public static JSONObject response(AppDriver app, String requestKey) {
        JSONObject[] found = new JSONObject[1];
        AppDriver.waitFor(() -> (found[0] = find(app.calls(), requestKey)) != null);
        return found[0];
    }

    /** Sends the request and waits for its answer. */
    public static JSONObject call(AppDriver app, String operation, String controllerKey, JSONObject data) {
        return response(app, send(app, operation, controllerKey, data));
    }

    /** sendData with {"operation": operation, "data": data}. */
    public static JSONObject sendData(AppDriver app, String controllerKey, String operation, JSONObject data) {
        try {
            return call(app, "sendData", controllerKey, new JSONObject().put("operation", operation).putOpt("data", data));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject find(List<String> calls, String requestKey) {
        for (String call : calls) {
            if (call.startsWith(RESPONSE)) {
                try {
                    JSONObject response = new JSONObject(call.substring(RESPONSE.length(), call.length() - 1));
                    if (requestKey.equals(response.optString("requestKey"))) {
                        return response;
                    }
                } catch (JSONException e) {
                    throw new AssertionError(call, e);
                }
            }
        }
        return null;
    }
}

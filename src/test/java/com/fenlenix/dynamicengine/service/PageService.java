package com.fenlenix.dynamicengine.service;

import com.fenlenix.testing.AppDriver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

/** The page's side of a service call: sends the request JSON and reads the serviceResponse answers. */
public class PageService {
    private static final String RESPONSE = "DEBaseService.serviceResponse(";

    private static List<String> responses(AppDriver app) {
        return app.calls().stream().filter(c -> c.startsWith(RESPONSE)).collect(Collectors.toList());
    }

    public static int count(AppDriver app) {
        return responses(app).size();
    }

    public static void send(AppDriver app, String service, String operation, String requestData) {
        app.command(service, "{\"serviceName\":\"" + service + "\",\"requestKey\":\"k" + count(app) + "\",\"serviceOperation\":\""
                + operation + "\",\"requestData\":" + requestData + "}");
    }

    /** Waits for the answer with the given index (count before the request). */
    public static JSONObject await(AppDriver app, int index) throws JSONException {
        AppDriver.waitFor(() -> count(app) > index);
        String call = responses(app).get(index);
        return new JSONObject(call.substring(RESPONSE.length(), call.length() - 1));
    }

    public static JSONObject call(AppDriver app, String service, String operation, String requestData) throws JSONException {
        int before = count(app);
        send(app, service, operation, requestData);
        return await(app, before);
    }

    /** "STATUS_OK" or the error code. */
    public static String status(JSONObject response) {
        JSONObject data = response.optJSONObject("responseData");
        JSONObject error = data == null ? null : data.optJSONObject("error");
        return error == null ? response.optString("status") : error.optString("errorCode");
    }
}

package com.fenlenix.dynamicengine.storage;

import com.fenlenix.testing.AppDriver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Plays the page's service calls and reads the service answers it receives. */
public class StorageTesting {
    private static final String ANSWER = "DEBaseService.serviceResponse(";

    /** The page calls service `service` with operation `op` under request key `key`. */
    public static void send(AppDriver app, String service, String key, String op, String requestData) {
        app.command(service, "{\"serviceName\":\"" + service + "\",\"requestKey\":\"" + key
                + "\",\"serviceOperation\":\"" + op + "\",\"requestData\":" + requestData + "}");
    }

    /** Every answer to `key`, as "STATUS_OK {responseData}". */
    public static List<String> answers(AppDriver app, String key) {
        List<String> out = new ArrayList<>();
        for (String call : app.calls()) {
            if (call.startsWith(ANSWER)) {
                try {
                    JSONObject answer = new JSONObject(call.substring(ANSWER.length(), call.length() - 1));
                    if (key.equals(answer.optString("requestKey"))) {
                        out.add(answer.getString("status") + " " + String.valueOf(answer.opt("responseData")).replace("\\/", "/"));
                    }
                } catch (JSONException e) {
                    throw new AssertionError(call, e);
                }
            }
        }
        return out;
    }

    /** Sends the call and waits for its first answer. */
    public static String call(AppDriver app, String service, String key, String op, String requestData) {
        send(app, service, key, op, requestData);
        AppDriver.waitFor(() -> !answers(app, key).isEmpty());
        return answers(app, key).get(0);
    }

    /** The payload of the last call of the page function `fn`, or null. */
    public static JSONObject lastArg(AppDriver app, String fn) {
        String call = app.last(fn + "(");
        if (call == null) {
            return null;
        }
        try {
            return new JSONObject(call.substring(fn.length() + 1, call.length() - 1));
        } catch (JSONException e) {
            throw new AssertionError(call, e);
        }
    }
}

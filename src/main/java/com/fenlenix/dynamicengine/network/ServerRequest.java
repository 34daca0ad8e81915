/*
 * Holds a request's token, its JSON body text and a spinner flag, and reads or edits the body's
 * "req" object on demand. The body is parsed again on every call to getBodyWithRequestId or
 * getSessionId. The stored body never changes, because the id is written into a fresh parse.
 */
package com.fenlenix.dynamicengine.network;

import com.fenlenix.dynamicengine.utils.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Java representation of a JSON HTTP request body.
 */
public class ServerRequest implements RequestInfo {

    private String id;
    private String body;
    private boolean showSpinner;

    public ServerRequest(String requestId, String requestBody, boolean showSpinner) {
        id = requestId;
        body = requestBody;
        this.showSpinner = showSpinner;
    }

    @Override
    public String getToken() {
        return id;
    }

    /**
     * Writes requestId as a string "rid" inside "req", e.g. 42 becomes "rid":"42". A body without
     * "req", or one that fails to parse, is returned unchanged.
     */
    @Override
    public String getBodyWithRequestId(long requestId) {
        try {
            JSONObject json = new JSONObject(body);
            JSONObject req = json.optJSONObject("req");
            if (req == null) {
                return body;
            }

            // Only this parse is edited, so each call returns a body carrying just its own id.
            req.put("rid", String.valueOf(requestId));
            return json.toString();
        } catch (JSONException e) {
            AppLogger.error("The request could not be parsed.");
            e.printStackTrace();
            return body;
        }
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public boolean showsSpinner() {
        return showSpinner;
    }

    @Override
    public String getSessionId() {
        // Catches any Exception, so a body that is not a JSON object gives null.
        try {
            JSONObject json= new JSONObject(body);
            JSONObject req = json.optJSONObject("req");
            if (req == null) {
                return null;
            }

            // Returns null when "req" has no "sid".
            return req.optString("sid", null);
        } catch (Exception e) {
            AppLogger.debug("Unable to retrieve sid", e);
            return null;
        }
    }
}

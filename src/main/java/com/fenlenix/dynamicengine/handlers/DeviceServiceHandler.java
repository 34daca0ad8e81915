/*
 * Answers device-information commands from the web layer by reading the display rotation of a
 * weakly held Activity and replying through a ResultCallback. execute takes the "command" field
 * from the request. For "getCurrentDeviceOrientation", currentOrientation maps the rotation to an
 * Orientation and its string value goes back under the "orientation" key, with null error fields.
 * Every other command gets an INVALID_COMMAND_ERROR reply with an empty JSON object. buildIntent
 * and parseResult return null, so replies come only from execute's callback.
 */
package com.fenlenix.dynamicengine.handlers;

import android.app.Activity;
import android.content.Intent;
import android.view.Surface;

import com.fenlenix.dynamicengine.controller.Controller;
import com.fenlenix.dynamicengine.utils.AppLogger;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class DeviceServiceHandler extends Controller
{
    /**
     * Holding the Activity weakly lets it be collected after it is gone; sendOrientation then
     * replies "Invalid context" instead of reading a destroyed window.
     */
    private final WeakReference<Activity> activityRef;

    public DeviceServiceHandler(Activity activity)
    {
        super("DEDeviceServiceHandler");
        activityRef = new WeakReference<Activity>(activity);
    }

    /**
     * Static, so callers can read the orientation without a handler; for example, ROTATION_90
     * yields LANDSCAPE_LEFT, sent as "landscapeLeft".
     */
    public static Orientation currentOrientation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                return Orientation.LANDSCAPE_LEFT;

            case Surface.ROTATION_270:
                return Orientation.LANDSCAPE_RIGHT;

            case Surface.ROTATION_0:
                return Orientation.PORTRAIT;

            case Surface.ROTATION_180:
                return Orientation.PORTRAIT_UPSIDE_DOWN;

            // Catches any rotation value outside the four Surface constants.
            default:
                return Orientation.UNKNOWN;
        }
    }

    /**
     * Returns null when building the object fails, which sendOrientation turns into a
     * JSON_PARSING_ERROR reply.
     */
    private JSONObject orientationResult(Orientation orientation) {
        try {
            JSONObject json = new JSONObject();
            json.put("orientation", orientation.getValue());
            return json;
        } catch (Exception e) {
            return null;
        }
    }

    private void sendOrientation(ResultCallback callback) {
        Activity activity = this.activityRef.get();
        if (activity == null) {
            this.sendError(callback, "Invalid context");
            return;
        }
        Orientation orientation = currentOrientation(activity);
        JSONObject json = orientationResult(orientation);
        if (json == null) {
            this.sendError(callback, "JSON_PARSING_ERROR", "json parsing error");
            return;
        }
        callback.onResult(json, null, null);
    }

    /**
     * Error replies carry an empty JSON object rather than null, and the code defaults to
     * GENERIC_ERROR when none is given.
     */
    private void sendError(ResultCallback callback, String errorMessage) {
        callback.onResult(new JSONObject(), "GENERIC_ERROR", errorMessage);
    }

    private void sendError(ResultCallback callback, String code, String errorMessage) {
        callback.onResult(new JSONObject(), code, errorMessage);
    }

    private void handleInvalidCommand(String command, ResultCallback callback) {
        sendError(callback, "INVALID_COMMAND_ERROR", "invalid command");
    }

    /**
     * A null request yields "INVALID_COMMAND". A request without a "command" key yields the empty
     * string from optString. Both reach the default branch of execute.
     */
    private String getCommand(JSONObject data) {
        return data != null ? data.optString("command") : "INVALID_COMMAND";
    }

    @Override
    public Intent buildIntent(JSONObject data) {
        return null;
    }

    @Override
    public JSONObject parseResult(int requestCode, Intent returnedData) {
        return null;
    }

    @Override
    public void execute(JSONObject data, ResultCallback callback) {
        AppLogger.info("DEDeviceService -> handleData");
        String command = this.getCommand(data);

        switch(command) {
            case "getCurrentDeviceOrientation":
                this.sendOrientation(callback);
                return;
            default:
                this.handleInvalidCommand(command, callback);
                return;
        }
    }

    /**
     * Each constant carries the exact string that is sent back to the web layer in the
     * "orientation" field.
     */
    public enum Orientation
    {
        LANDSCAPE_LEFT("landscapeLeft"),
        LANDSCAPE_RIGHT("landscapeRight"),
        PORTRAIT("portrait"),
        PORTRAIT_UPSIDE_DOWN("portraitUpsideDown"),
        UNKNOWN("unknown");

        private final String value;

        Orientation(String str) {
            this.value = str;
        }

        public String getValue() {
            return value;
        }
    }
}

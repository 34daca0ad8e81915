/*
 * Gives haptic and sound feedback on the current web view in answer to JSON commands. execute
 * reads "command"; only "inputFeedback" is acted on, by passing the optional "options" object to
 * handleInputFeedback. That method finds the web view through AssetPaths and then vibrates, plays
 * a key click, or does both. Every path reports through the callback with an empty JSON object,
 * adding an error code for an unknown command or malformed input. The inherited buildIntent and
 * parseResult hooks return null.
 */
package com.fenlenix.dynamicengine.feedback;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.HapticFeedbackConstants;
import android.view.View;

import com.fenlenix.dynamicengine.bridge.AssetPaths;
import com.fenlenix.dynamicengine.controller.Controller;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.view.BrowserView;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceFeedbackServiceHandler extends Controller {

    private final Context context;
    /**
     * Fetched once in the constructor, and used by playSound.
     */
    private AudioManager audioManager;

    public DeviceFeedbackServiceHandler(Context context) {
        super("DEDeviceFeedbackServiceHandler");
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    private void vibrate(int feedbackConstant, View view) {
        // Any exception from the haptic call is logged here, so the sound step in
        // handleInputFeedback still runs.
        try {
            view.performHapticFeedback(feedbackConstant);
        } catch (Exception e) {
            AppLogger.error("Exception in Vibrate", e);
        }
    }

    private void handleInputFeedback(JSONObject options) {
        BrowserView webView = AssetPaths.getWebView();
        if (webView == null) {
            AppLogger.warn("handleInputFeedback with a null webview");
            return;
        }
        View view = webView.getView();
        // With options present, taptic defaults to true and sound to false, so {} gives vibration
        // only and {"sound":true} gives both. With no options object, only the vibration runs.
        if (options != null) {
            boolean taptic = options.optBoolean("taptic", true);
            boolean sound = options.optBoolean("sound", false);
            if (taptic) {
                vibrate(HapticFeedbackConstants.KEYBOARD_TAP, view); //3
            }
            if (sound) {
                playSound();
            }
        } else {
            vibrate(HapticFeedbackConstants.KEYBOARD_TAP, view); //3
        }
    }

    @Override
    public Intent buildIntent(JSONObject data) { return  null; }

    @Override
    public JSONObject parseResult(int resultCode, Intent data) { return null; }

    void playSound() {
        audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
    }

    @Override
    public void execute(final JSONObject data, ResultCallback callback) {
        try {
            // getString throws JSONException when "command" is missing, which reports
            // UNKNOWN_ERROR. optJSONObject yields null for a missing or non-object "options".
            String command = data.getString("command");
            final JSONObject options = data.optJSONObject("options");

            if("inputFeedback".equals(command)) {
                handleInputFeedback(options);
                callback.onResult(new JSONObject(), null, null);
            } else {
                callback.onResult(new JSONObject(), "COMMAND_NOT_AVAILABLE", "Command not available");
            }
        } catch (JSONException e) {
            AppLogger.error("Exception in handleData", e);
            callback.onResult(new JSONObject(), "UNKNOWN_ERROR", "Unexpected error");
        }
    }
}

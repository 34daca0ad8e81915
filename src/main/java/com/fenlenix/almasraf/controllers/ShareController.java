/*
 * Turns the engine parameters into a system share sheet for a single text value. All behavior
 * lives in buildIntent; parseResult returns null and execute is empty, so this controller produces
 * no result.
 */
package com.fenlenix.almasraf.controllers;

import android.content.Intent;

import com.fenlenix.dynamicengine.controller.Controller;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller that displays a share sheet to share a certain url.
 */
public class ShareController extends Controller {

    private static final String URL_TO_SHARE_KEY = "urlToShare";

    public ShareController(String controllerKey) {
        super(controllerKey);
    }

    @Override
    public Intent buildIntent(JSONObject jsonObject) {
        try {
            // A missing "urlToShare" makes buildIntent return null instead of an intent.
            String urlToShare = jsonObject.getString(URL_TO_SHARE_KEY);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, urlToShare);
            sendIntent.setType("text/plain");
            // Wrapping the send intent in a chooser shows an app picker titled "Share" instead of
            // opening a default handler.
            return Intent.createChooser(sendIntent, "Share");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public JSONObject parseResult(int requestCode, Intent intent) {
        return null;
    }

    @Override
    public void execute(JSONObject controllerParams, ResultCallback resultCallback) {}
}

/*
 * Wraps response bytes and turns them into text and JSON only when asked, caching each after the
 * first success. isSuccess treats a response as successful only when res.header exists and has no
 * "err" key.
 */
package com.fenlenix.dynamicengine.network;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerResponse extends ResponseBase implements NetworkResponse {

    private byte[] bytes;
    private String text;
    private JSONObject json;

    public ServerResponse(byte[] data) {
        this.bytes = data;
        this.text = null;
    }

    @Override
    public String getText() {
        if (text == null) {
            // new String(bytes) decodes with the platform default charset, which is UTF-8 on
            // Android.
            text = new String(bytes);
        }
        return text;
    }

    @Override
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public JSONObject getJson() {
        // A failed parse is not cached, so every later call parses again and returns null again.
        if (json == null) {
            String content = getText();

            if (content != null) {
                try {
                    json = new JSONObject(content);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                return null;
            }
        }
        return json;
    }

    @Override
    public boolean isSuccess() {
        JSONObject json = getJson();

        if (json != null) {
            try {
                JSONObject res = json.getJSONObject("res");
                JSONObject header = res.getJSONObject("header");
                // A missing "res" or "header" throws; the exception is printed and the method
                // returns false.
                return !header.has("err");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }
}

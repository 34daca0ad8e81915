package com.fenlenix.dynamicengine.view;

import android.util.Base64;

import com.fenlenix.dynamicengine.utils.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeRequest {
    // The raw request as received.
    private final String raw;
    // Flag that indicates whether the raw request was already fully parsed.
    private boolean parsed;
    // Flag that indicates if the requests received should be parsed as deep link.
    private final boolean deepLink;
    // Keeps a copy of the request type since this info is always required.
    private String requestType;
    // Contains the parameters of the request.
    private ArrayList<String> parameters;

    /**
     * Ctor.
     */
    public BridgeRequest(String raw) {
        this.raw = raw;
        this.parsed = false;
        // Case-sensitive prefix test. Every other request has no parameters.
        this.deepLink = raw.startsWith("de://");

        // Fetch the request type.
        String type = "";
        int typeEnd = raw.indexOf("|");
        if (typeEnd != -1) {
            type = raw.substring(0, typeEnd);
        } else {
            type = raw;
        }
        this.requestType = type.replace("de://", "");

    }

    /**
     * Decodes the parameters of the request using base 64.
     */
    private String[] decodeParams(String[] strings) {
        // A single part is just the header and has nothing to decode.
        if (strings.length < 2) {
            return strings;
        }

        String[] values = new String[strings.length];
        // The first value is the header of the deep link. The next items are the actual parameters.
        values[0] = strings[0];

        for (int i = 1; i < strings.length; i++) {
            // Base64.decode throws IllegalArgumentException on invalid input, and that exception
            // reaches the caller of getParameters.
            values[i] = new String(Base64.decode(strings[i], Base64.DEFAULT));
        }

        return values;
    }

    /**
     * Parses and stores the parameters.
     * At the end of this method, the requestType will point to the expected action and the parameter array
     * will contain all the parameters.
     * Does nothing if the method was already called.
     */
    private void parse() {
        // Already parsed.
        if (parsed) {
            return;
        }
        // Marked as parsed before any work. If decoding throws, later calls neither retry nor get
        // parameters; they see an empty list.
        parsed = true;
        // Not a deep link. Just use the request type as it contains the action.
        if (!this.deepLink) {
            return;
        }

        String noHeader = this.raw.replace("de://", "");

        // split drops trailing empty strings, so "x|a||" yields two parts. An empty part in the
        // middle decodes to an empty string.
        String[] params = noHeader.split("\\|");
        params = decodeParams(params);

        this.parameters = new ArrayList<>(Arrays.asList(params));

        if (this.parameters.size() > 0) {
            // The first part becomes the type, so parameter index 0 is the first value after the
            // type.
            this.requestType = this.parameters.get(0);
            this.parameters.remove(0);
        }
    }

    //----------------------------- PUBLIC API --------------------------------

    /**
     * @param index - the index of the parameter.
     * @return the parameter at the given index.
     */
    public int getIntParam(int index) {
        // Throws IndexOutOfBoundsException for a missing index and NumberFormatException for a
        // non-numeric value.
        return Integer.parseInt(this.getParameters().get(index));
    }

    /**
     * @param index the index of the parameter.
     * @param defaultValue the value returned if the parameter is missing or not a number.
     * @return the parameter at the given index.
     */
    public int getIntParamOrDefault(int index, int defaultValue) {
        int param = defaultValue;
        try {
            // Any failure, including a missing index, yields defaultValue.
            param = Integer.parseInt(this.getParameters().get(index));
        } catch(Exception e) {
            // use the default value
        }

        return param;
    }

    /**
     * @return the raw string of this request that was received.
     */
    public String getRaw() {
        return raw;
    }

    /**
     * @param index the index of the parameter
     * @return a stream that contains the asset at the given index.
     */
    public InputStream openAsset(int index) {
        if (this.getParameters().size() > index) {
            return StringUtils.toStream(this.getParameters().get(index));
        }

        throw new IndexOutOfBoundsException("No item with the given index found. Index: " + index);
    }

    public boolean isDeepLink() {
        return this.deepLink;
    }

    // Exposes the parameters of this request as a list. Will parse
    // the request if not parsed before.
    public ArrayList<String> getParameters() {
        // Returns the stored list itself for deep links, so changes by callers alter this request.
        // Other requests get a new empty list on each call.
        parse();
        if (this.parameters != null) {
            return this.parameters;
        }
        return new ArrayList<>();
    }

    // Fetches the json parameter at the given index. Will throw an IllegalArgumentException
    // if no json is found at this index.
    // @param index - the index of the json parameter in the parameter list.
    // @return the json parameter at the given index.
    public JSONObject getJsonParam(int index) {
        try {
            // A missing index throws IndexOutOfBoundsException from getParam. Only invalid JSON
            // becomes IllegalArgumentException.
            String raw = this.getParam(index);
            return new JSONObject(raw);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Parameter at index: " + index + " does not exist or is not a valid json.");
        }
    }

    public String getRequestType() {
        if (this.requestType == null) {
            parse();
        }
        return requestType;
    }

    /**
     * @param index - the index of the parameter.
     * @return the parameter at the given index.
     */
    public String getParam(int index) {
        return this.getParameters().get(index);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("Request type: ").append(getRequestType());

        // Parses, and so decodes, the parameters if that has not happened yet.
        Iterator iter = getParameters().listIterator();
        if (iter.hasNext()) {
            builder.append(", parameters: ");
            while (iter.hasNext()) {
                builder.append((String)iter.next());
                if (iter.hasNext()) {
                    builder.append(", ");
                }
            }
        }

        return builder.toString();
    }
}

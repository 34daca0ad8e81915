package com.fenlenix.dynamicengine.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.common.base.Preconditions;

/**
 * Getters for values that must be present: a JSONException from a missing key, wrong type or bad
 * index becomes an unchecked UnsupportedOperationException, so callers need no try block.
 */
public class JsonUtils {

    /**
     * checkIndex runs first, with 0 <= aIndex < length as its condition.
     */
    public static String getMandatoryString(JSONArray json, int aIndex) {
        checkIndex(json, aIndex);
        try {
            return json.getString(aIndex);
        } catch (JSONException jsonException) {
            throw new UnsupportedOperationException("CRITICAL EXCEPTION: "
                    + "failed to get a mandatory string.");
        }
    }

    /**
     * Calls {@link org.json.JSONObject#getString(String)} and throws {@link UnsupportedOperationException} if an exception is thrown.
     * @param json the json object
     * @param aKey the key
     * @return a non null string value
     */
    public static String getMandatoryString(JSONObject json, String aKey) {
        Preconditions.checkState(json != null, "The array cannot be null");
        Preconditions.checkNotNull(aKey, "key");

        try {
            return json.getString(aKey);
        } catch (JSONException jsonException) {
            throw new UnsupportedOperationException("CRITICAL EXCEPTION: failed to get a mandatory string.");
        }
    }

    /**
     * Calls {@link JSONObject#getDouble(String)} and throws {@link UnsupportedOperationException} if an exception is thrown.
     * @param json the json object
     * @param aKey the key
     * @return a double value
     */
    public static double getMandatoryDouble(JSONObject json, String aKey) {
        Preconditions.checkState(json != null, "The array cannot be null");
        Preconditions.checkNotNull(aKey, "key");

        try {
            return json.getDouble(aKey);
        } catch (JSONException jsonException) {
            throw new UnsupportedOperationException("CRITICAL EXCEPTION: failed to get a mandatory double.");
        } catch (NullPointerException nullPointerException) {
            throw new UnsupportedOperationException("CRITICAL EXCEPTION: failed to get a mandatory double.");
        }
    }

    /**
     * No bounds condition here; an out-of-range index surfaces as the JSONException below.
     */
    public static JSONObject getMandatoryJSONObject(JSONArray aJSONArray, int aIndex) {
        Preconditions.checkState(aJSONArray != null, "The JSON object cannot be null");
        try {
            return aJSONArray.getJSONObject(aIndex);
        } catch (JSONException jsonException) {
            throw new UnsupportedOperationException(
                    "CRITICAL EXCEPTION: failed to get a mandatory JSON object.");
        }
    }

    public static JSONArray getMandatoryJSONArray(JSONObject aJSONObject, String aKey) {
        Preconditions.checkState(aJSONObject != null, "The object cannot be null");
        Preconditions.checkNotNull(aKey, "key");
        try {
            return aJSONObject.getJSONArray(aKey);
        } catch (JSONException jsonException) {
            throw new UnsupportedOperationException(
                    "CRITICAL EXCEPTION: failed to get a mandatory JSONArray.");
        }
    }

    private static void checkIndex(JSONArray array, int aIndex) {
        Preconditions.checkState(array != null, "The array cannot be null");
        Preconditions.checkState(aIndex >= 0 && aIndex < array.length(), "The passed index is out of bounds");
    }

    public static JSONObject getMandatoryJSONObject(JSONObject aJSONObject, String aKey) {
        Preconditions.checkState(aJSONObject != null, "The JSON object cannot be null");
        Preconditions.checkNotNull(aKey, "key");

        try {
            return aJSONObject.getJSONObject(aKey);
        } catch (JSONException jsonException) {
            throw new UnsupportedOperationException("CRITICAL EXCEPTION: failed to get a mandatory JSON object.");
        }
    }

    /** Lenient getter: null when the object is null or has no such key. */
    public static String getString(JSONObject json, String aKey) {
        return json == null ? null : json.optString(aKey, null);
    }

    /** Lenient getter: null when the object is null or has no such object under the key. */
    public static JSONObject getJSONObject(JSONObject json, String aKey) {
        return json == null ? null : json.optJSONObject(aKey);
    }
}

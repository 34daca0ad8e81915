/*
 * Builds the JSON payloads the page receives about a download, each carrying downloadStatus and
 * downloadTag. Failures add a nested error object with a code and message, and a success adds a
 * downloadDetails object with the file path and content type. Every public builder starts from
 * statusJson and then adds one nested object from errorJson or fileDetailsJson. A JSONException
 * from the puts is rethrown unchecked, so callers never handle a checked exception.
 */
package com.fenlenix.dynamicengine.download;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.common.base.Preconditions;

public class DownloadMessages {
    /**
     * Maps error codes to user-facing text; RESULT_CODE_NOT_VALID is a format string with one %s
     * slot, which invalidResponseCode fills with the HTTP status.
     */
    private static final Map<String, String> ERROR_MESSAGES = new HashMap<String, String>();
    static {
        ERROR_MESSAGES.put("GENERAL_ERROR", "An error has occurred.");
        ERROR_MESSAGES.put("NETWORK_ERROR", "An error occurred during the download operation.");
        ERROR_MESSAGES.put("NOT_SUPPORTED", "This operation is not supported on this device.");
        ERROR_MESSAGES.put("RESULT_CODE_NOT_VALID", "Received status code: %s. This status code is not supported.");
        ERROR_MESSAGES.put("URL_NOT_VALID", "Cannot proceed with the download operation: a connection request cannot be built with the url data.");
        ERROR_MESSAGES.put("CANNOT_OPEN_FILE", "The file cannot be opened. No application that supports the file type.");
    }
    
    /**
     * Gives an ERROR payload whose error object has errorCode CANNOT_OPEN_FILE and the matching
     * message from the table.
     */
    public static JSONObject cannotOpenFile(String downloadTag) {
        return error(downloadTag, "CANNOT_OPEN_FILE");
    }
    
    /**
     * An unknown errorCode still yields a payload, with errorMessage "Unknown error code". A null
     * errorCode also gets that text, but errorJson then rejects it with a NullPointerException,
     * and so does statusJson for a null downloadTag.
     */
    public static JSONObject error(String downloadTag, String errorCode) {
        try {
            JSONObject json = statusJson(downloadTag, "ERROR");
            String errorMessage = getErrorMessage(errorCode);
            json.put("error", errorJson(errorCode, errorMessage));
            return json;
        } catch (JSONException e) {
            throw new RuntimeException("Catastrophic exception: cannot create json...");
        }
    }
    
    /**
     * filePath and downloadTag must not be null; a null contentType is written as JSON null.
     */
    public static JSONObject success(String downloadTag, String filePath, String contentType) {
        try {
            JSONObject json = statusJson(downloadTag, "SUCCESS");
            json.put("downloadDetails", fileDetailsJson(filePath, contentType));
            return json;
        } catch (JSONException e) {
            throw new RuntimeException("Catastrophic exception: cannot create json...");
        }
    }
    
    public static JSONObject cancelled(String downloadTag) {
        try {
            return statusJson(downloadTag, "CANCELLED");
        } catch (JSONException e) {
            throw new RuntimeException("Catastrophic exception: cannot create json...");
        }
    }
    
    /**
     * httpCode is the status as text, e.g. "404" gives "Received status code: 404. This status
     * code is not supported.". The message is formatted here instead of going through
     * getErrorMessage, which would leave the %s in place.
     */
    public static JSONObject invalidResponseCode(String downloadTag, String httpCode) {
        Preconditions.checkNotNull(httpCode, "httpCode");
        try {
            JSONObject json = statusJson(downloadTag, "ERROR");
            String errorCode = "RESULT_CODE_NOT_VALID";
            String errorMessage = String.format(ERROR_MESSAGES.get(errorCode), httpCode);
            json.put("error", errorJson(errorCode, errorMessage));
            return json;
        } catch (JSONException e) {
            throw new RuntimeException("Catastrophic exception: cannot create json...");
        }
    }
    
    /**
     * Falls back to a generic text instead of returning null, because errorJson rejects a null
     * message.
     */
    private static String getErrorMessage(String errorCode) {
        if(!ERROR_MESSAGES.containsKey(errorCode)) {
            return "Unknown error code";
        }else {
            return ERROR_MESSAGES.get(errorCode);
        }
    }
    
    private static JSONObject errorJson(String errorCode, String errorMessage) throws JSONException {
        Preconditions.checkNotNull(errorCode, "errorCode");
        Preconditions.checkNotNull(errorMessage, "errorMessage");
        JSONObject json = new JSONObject();
        json.put("errorCode", errorCode);
        json.put("errorMessage", errorMessage);
        return json;
    }
    
    private static JSONObject fileDetailsJson(String filePath, String contentType) throws JSONException {
        Preconditions.checkNotNull(filePath, "filePath");
        JSONObject json = new JSONObject();
        json.put("filePath", filePath);
        // JSONObject.NULL keeps the contentType key present in the output, whereas putting a plain
        // null would leave the key out.
        json.put("contentType", contentType != null ? contentType : JSONObject.NULL);
        return json;
    }
    
    /**
     * The downloadStatus and downloadTag keys set here are shared by every payload these builders
     * return.
     */
    private static JSONObject statusJson(String downloadTag, String downloadStatus) throws JSONException {
        Preconditions.checkNotNull(downloadTag, "tag");
        JSONObject json = new JSONObject();
        json.put("downloadStatus", downloadStatus);
        json.put("downloadTag", downloadTag);
        return json;
    }
    
    
    
}

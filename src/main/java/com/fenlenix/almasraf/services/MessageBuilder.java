/*
 * Builds the JSON replies the phone sends back to a watch. Every reply carries an "op" field
 * naming the request it answers, so the watch can tell device data, PIN results and server
 * responses apart. Failures use the same shape, with "phoneErr" and "phoneErrMsg" in place of
 * data. Device data is read from the session store, the PIN state and the release configuration,
 * and PIN checks are handed to PinValidator.
 */
package com.fenlenix.almasraf.services;

import android.content.Context;

import com.fenlenix.almasraf.ReleaseConfig;
import com.fenlenix.almasraf.util.storage.SessionStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and transforms watch to/from phone messages.
 */
class MessageBuilder {
  /** Sent by watch when it wants to get device info */
  private static final String GET_DEVICE_DATA_OP = "getDeviceData";
  /** Sent by watch wrapped around a server request */
  private static final String SERVER_REQUEST_OP = "serverRequest";

  private static final String OP_KEY = "op";
  private static final String USER_KEY = "user";
  private static final String TOKEN_KEY = "token";
  private static final String SUBSTATE_KEY = "substate";
  private static final String SERVER_URL_KEY = "serverUrl";
  private static final String FLAVOR_KEY = "flavor";
  private static final String PHONE_ERR_KEY = "phoneErr";
  private static final String PHONE_ERR_MSG_KEY = "phoneErrMsg";
  private static final String SERVER_RESPONSE_KEY = "serverResponse";
  private static final String JSON_ERROR_CODE = "ERROR_JSON_EXCEPTION";
  private static final String PIN_STATUS_KEY = "pinStatus";

  /**
   * Builds a response to watch getDeviceData request.
   */
  static JSONObject buildDeviceData(Context context) {
    JSONObject deviceData = new JSONObject();
    try {
      deviceData.put(OP_KEY, GET_DEVICE_DATA_OP);
      // The PIN state is sent as the enum constant's name from toString, such as PIN_BLOCKED.
      deviceData.put(PIN_STATUS_KEY, PinValidator.getPinState(context).toString());
      deviceData.put(USER_KEY, SessionStore.get(context).getUser());
      deviceData.put(TOKEN_KEY, SessionStore.get(context).getToken());
      deviceData.put(SUBSTATE_KEY, SessionStore.get(context).getSubstate());
      deviceData.put(SERVER_URL_KEY, ReleaseConfig.getInstance().getServerUrl());
      // The flavor is fixed text rather than a value read from configuration.
      deviceData.put(FLAVOR_KEY, "prodStore");
    } catch (JSONException e) {
      // On a put failure the partly filled object is dropped, and an error reply with the same op
      // and ERROR_JSON_EXCEPTION is returned instead.
      return buildErrorResponse(GET_DEVICE_DATA_OP, JSON_ERROR_CODE, e.getMessage());
    }
    return deviceData;
  }

  static JSONObject buildPinResponse(String pinPart, Context context) {
    return PinValidator.validatePin(pinPart, context);
  }

  static JSONObject buildServerErrorResponse(String errorCode, String errorMessage) {
    return buildErrorResponse(SERVER_REQUEST_OP, errorCode, errorMessage);
  }

  static JSONObject buildErrorResponse(String op, String errorCode, String errorMessage) {
    JSONObject errorMsg = new JSONObject();
    try {
      errorMsg.put(OP_KEY, op);
      errorMsg.put(PHONE_ERR_KEY, errorCode);
      errorMsg.put(PHONE_ERR_MSG_KEY, errorMessage);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return errorMsg;
  }

  /**
   * serverRequest op is building in order for watch to differentiate between
   * device data request and server requests
   */
  static JSONObject wrapServerResponse(JSONObject serverResponse) {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put(OP_KEY, SERVER_REQUEST_OP);
      // The server JSON is nested whole under "serverResponse" rather than merged, so its own keys
      // cannot clash with "op".
      jsonObject.put(SERVER_RESPONSE_KEY, serverResponse);
    } catch (JSONException e) {
      return buildErrorResponse(SERVER_REQUEST_OP, JSON_ERROR_CODE, e.getMessage());
    }
    return jsonObject;
  }
}

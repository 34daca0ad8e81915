/*
 * Tracks and checks the PIN kept in the session store for watch requests. The state is worked out
 * on each call rather than cached: no PIN ever set, PIN cleared, too many failures, or enabled.
 * validatePin compares only in the enabled state, resets the failure counter on a match and counts
 * each mismatch. It answers in JSON with op "validatePin" plus either a boolean result or an error
 * code.
 */
package com.fenlenix.almasraf.services;

import android.content.Context;

import com.fenlenix.almasraf.util.storage.SessionStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validates the PIN sent by the watch.
 */
public class PinValidator {

  private static final String OP_KEY = "op";
  private static final String VALIDATE_PIN_OP = "validatePin";

  private static final String PHONE_ERR_KEY = "phoneErr";
  private static final String PHONE_ERR_MSG_KEY = "phoneErrMsg";
  private static final String PIN_VALIDATION_RESULT_KEY = "pinValidationResult";
  private static final int MAX_PIN_ATTEMPTS = 3;

  private static final String PIN_ERROR_BLOCKED_CODE = "PIN_ERROR_BLOCKED";
  private static final String PIN_ERROR_DISABLED_CODE = "PIN_ERROR_DISABLED";
  private static final String PIN_GENERIC_ERROR_CODE = "PIN_GENERIC_ERROR";

  public enum PinState {
    PIN_NOT_INITIALIZED("PIN_NOT_INITIALIZED"),
    PIN_DISABLED("PIN_DISABLED"),
    PIN_ENABLED("PIN_ENABLED"),
    PIN_BLOCKED("PIN_BLOCKED");

    private String label;

    private PinState(String label) {
      this.label = label;
    }

    String getLabel() {
      return label;
    }
  }

  /**
   * The checks run in order, so a set-but-null PIN reads as disabled even at the failure limit;
   * with a PIN present, 3 failures give PIN_BLOCKED and 2 give PIN_ENABLED.
   */
  public static PinState getPinState(Context context) {
    if (!SessionStore.get(context).isPinSet()) {
      return PinState.PIN_NOT_INITIALIZED;
    } else if (SessionStore.get(context).getPin() == null) {
      return PinState.PIN_DISABLED;
    } else if (SessionStore.get(context).getFailedAttempts() >= MAX_PIN_ATTEMPTS) {
      return PinState.PIN_BLOCKED;
    }
    return PinState.PIN_ENABLED;
  }

  private static JSONObject buildPinErrorResponse(PinState pinState) {
    // PIN_ENABLED and PIN_NOT_INITIALIZED fall to the default branch and keep the generic code
    // with an empty message.
    String phoneErr = PIN_GENERIC_ERROR_CODE;
    String phoneErrMsg = "";
    switch (pinState) {
      case PIN_BLOCKED:
        phoneErr = PIN_ERROR_BLOCKED_CODE;
        phoneErrMsg = "Pin is blocked. Maximum number of tries reached.";
        break;
      case PIN_DISABLED:
        phoneErr = PIN_ERROR_DISABLED_CODE;
        phoneErrMsg = "Cannot validate the pin. The pin is disabled.";
        break;
      default:
        break;
    }
    final JSONObject pinValidationResponse = new JSONObject();
    try {
      pinValidationResponse.put(PIN_VALIDATION_RESULT_KEY, false);
      pinValidationResponse.put(PHONE_ERR_KEY, phoneErr);
      pinValidationResponse.put(PHONE_ERR_MSG_KEY, phoneErrMsg);
      pinValidationResponse.put(OP_KEY, VALIDATE_PIN_OP);
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
    return pinValidationResponse;
  }

  private static JSONObject buildPinResultResponse(boolean result) {
    final JSONObject pinValidationResponse = new JSONObject();
    try {
      pinValidationResponse.put(PIN_VALIDATION_RESULT_KEY, result);
      pinValidationResponse.put(OP_KEY, VALIDATE_PIN_OP);
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
    return pinValidationResponse;
  }

  public static void savePin(String pin, Context context) {
    // The counter is reset before storing, so a newly saved PIN starts with the full number of
    // attempts.
    SessionStore.get(context).setFailedAttempts(0);
    SessionStore.get(context).storePin(pin);
  }

  public static String getStoredPin(Context context) {
    return SessionStore.get(context).getPin();
  }

  public static JSONObject validatePin(String pin, Context context) {
    if (getPinState(context) != PinState.PIN_ENABLED) {
      return buildPinErrorResponse(getPinState(context));
    }

    if (pin.equals(getStoredPin(context))) {
      SessionStore.get(context).setFailedAttempts(0);
      return buildPinResultResponse(true);
    }

    // With a limit of 3, the third mismatch in a row takes the count from 2 to 3, so the caller
    // gets PIN_ERROR_BLOCKED instead of a plain false; the first two mismatches return false.
    incrementFailedAttempts(context);

    if (getPinState(context) == PinState.PIN_BLOCKED) {
      return buildPinErrorResponse(getPinState(context));
    }

    return buildPinResultResponse(false);
  }

  public static void clearPin(Context context) {
    SessionStore.get(context).setFailedAttempts(0);
    SessionStore.get(context).clearPin();
  }

  /**
   * The count goes up only from validatePin's mismatch path, which the blocked check ahead of it
   * shuts off, so through validatePin it stops at the limit.
   */
  private static void incrementFailedAttempts(Context context) {
    int failedAttempts = SessionStore.get(context).getFailedAttempts();
    SessionStore.get(context).setFailedAttempts(failedAttempts + 1);
  }

}

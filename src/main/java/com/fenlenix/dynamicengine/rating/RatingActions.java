/*
 * Declares the rating-status operations that RatingBridge calls on its store. These cover reading
 * and changing the stored status, deciding whether to prompt, opening the app store, and sending
 * feedback requests through a ServiceGateway given by setRequestHandler. Results come back through
 * RatingCallback.
 */
package com.fenlenix.dynamicengine.rating;

import android.content.Context;

import com.fenlenix.dynamicengine.network.ServiceGateway;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.view.BridgeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public interface RatingActions {

  enum RatingError {
    INVALID_PARAMETER("INVALID_PARAMS", "invalid parameter"),
    UNKNOWN_ERROR("UNKNOWN", "unexpected error");

    private String code;
    private String message;

    RatingError(String code, String description) {
      this.code = code;
      this.message = description;
    }

    /**
     * Produces {"errorCode": code, "errorMessage": message}; for example INVALID_PARAMETER gives
     * "INVALID_PARAMS" and "invalid parameter".
     */
    public JSONObject toJson() {
      JSONObject jsonObject = new JSONObject();
      try {
        jsonObject.put("errorCode", code);
        jsonObject.put("errorMessage", message);
      } catch (JSONException e) {
        AppLogger.error("Exception in asJSON", e);
      }

      return jsonObject;
    }
  }

  void updateFeedbackStatus(RatingBridge.RatingStatus status, RatingCallback callback);

  void sendRequest(FeedbackRequest request, RatingCallback callback);

  void setRequestHandler(ServiceGateway handler);

  void canRequireFeedback(final BridgeRequest request, final RatingCallback callback);

  void openInStore(Context context);

  void setStatus(RatingBridge.RatingStatus status);

}

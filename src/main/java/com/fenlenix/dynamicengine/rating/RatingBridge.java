/*
 * Handles rating calls coming from the web layer. handleRequest reads the operation from the first
 * bridge parameter and rejects every call with NOT_SUPPORTED when rating is disabled in AppConfig;
 * otherwise it dispatches to the RatingStore singleton. Query and status-update operations answer
 * the page with the store's callback result. Send, store and decline operations change the local
 * status, acknowledge at once, then send a FeedbackRequest whose outcome is only logged.
 */
package com.fenlenix.dynamicengine.rating;

import android.content.Context;

import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.service.OperationService;
import com.fenlenix.dynamicengine.service.ServiceRequest;
import com.fenlenix.dynamicengine.service.ServiceResponse;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.view.BridgeRequest;
import com.fenlenix.dynamicengine.view.BrowserView;

import org.json.JSONObject;

public class RatingBridge extends OperationService {

  public enum RatingStatus {
    NEVER_ASKED("NEVER_ASKED"),
    OK("OK"),
    SENT("SENT"),
    DECLINED("DECLINED");

    /**
     * Exact, case-sensitive match on the stored string; unknown text and null both give null.
     */
    public static RatingStatus fromValue(String val) {
      for (RatingStatus status : values()) {
        if (status.getValue().equals(val)) {
          return status;
        }
      }
      return null;
    }

    private String value;

    RatingStatus(String val) {
      this.value = val;
    }

    public String getValue() {
      return this.value;
    }
  }

  /**
   * Null or unknown text maps to null, which the store then treats as NEVER_ASKED.
   */
  private RatingStatus parseStatus(String status) {
    if (status == null) {
      return null;
    }
    try {
      return RatingStatus.fromValue(status);
    } catch (Exception e) {
      return null;

    }
  }

  private static RatingBridge instance;

  /**
   * Only the first caller's context is kept and used for building feedback requests; later
   * arguments are ignored.
   */
  public static synchronized RatingBridge getInstance(Context context) {
    if (instance == null) {
      instance = new RatingBridge(context);
    }
    return instance;
  }

  private RatingActions store;
  private Context context;

  private RatingBridge(Context context) {
    store = RatingStore.getInstance(context);
    this.context = context;
  }

  // Acknowledges the request with an empty success response.
  private void acknowledge(ServiceRequest serviceRequest, BrowserView bridge) {
    ServiceResponse response = createOkResponse(serviceRequest, new JSONObject());
    sendResponse(serviceRequest, response, bridge);
  }

  /**
   * Reads "errorCode" and "errorMessage", the keys that RatingStore and RatingError put in error
   * objects; if either is missing, a GENERIC_ERROR response is built instead.
   */
  private ServiceResponse parseError(ServiceRequest serviceRequest, JSONObject error) {
    ServiceResponse response;
    try {
      response = createErrorResponse(serviceRequest, error.getString("errorCode"), error.getString("errorMessage"));
    } catch (Exception ex) {
      response = createErrorResponse(serviceRequest, "GENERIC_ERROR", "An error has occured");
    }

    return response;
  }

  @Override
  public void handleRequest(final BridgeRequest bridgeRequest, final BrowserView browserView) {
    final ServiceRequest serviceRequest = new ServiceRequest(bridgeRequest.getParam(0));
    String operation = serviceRequest.getOperation();
    // Checked before any operation, so a disabled service answers every call with this error and
    // changes no state.
    if (!AppConfig.getInstance().isRatingEnabled()) {
      ServiceResponse response = createErrorResponse(serviceRequest, "NOT_SUPPORTED", "The service is not supported on this device.");
      sendResponse(serviceRequest, response, browserView);
      return;
    }
    // An operation that matches none of the branches below gets no response.
    if (operation.equals("canRequireFeedback")) {
      store.canRequireFeedback(bridgeRequest, new RatingCallback() {
        @Override
        public void onSuccess(JSONObject response) {
          ServiceResponse jsResponse = createOkResponse(serviceRequest, response);
          sendResponse(serviceRequest, jsResponse, browserView);
        }

        @Override
        public void onError(JSONObject error) {
          ServiceResponse jsResponse = null;
          try {
            // When the error lacks either key, code "-1" is used instead; the finally block sends
            // whichever response was built.
            jsResponse = createErrorResponse(serviceRequest, error.getString("errorCode"), error.getString("errorDescription"));
          } catch (Exception ex) {
            jsResponse = createErrorResponse(serviceRequest, "-1", "Errror");
          } finally {
            sendResponse(serviceRequest, jsResponse, browserView);
          }
        }
      });
    } else if (operation.equals("sendFeedback")) {
      // The status is saved and the page acknowledged before the network call, so the page does
      // not wait for it, and a failed send still leaves SENT stored.
      store.setStatus(RatingStatus.SENT);
      acknowledge(serviceRequest, browserView);
      // A null request from createFeedbackRequest reaches onError as INVALID_PARAMETER and is only
      // logged.
      store.sendRequest(FeedbackRequest.createFeedbackRequest(bridgeRequest, context), new RatingCallback() {
        @Override
        public void onSuccess(JSONObject response) {
          AppLogger.info("Send feedback success" + response.toString());
        }

        @Override
        public void onError(JSONObject error) {
          AppLogger.error("Send feedback fail" + error.toString());
        }
      });

    } else if (operation.equals("updateFeedbackStatus")) {
      try {
        JSONObject jparam = bridgeRequest.getJsonParam(0);
        // "requestData" is read here as a plain string such as "DECLINED"; text that matches no
        // status becomes null and resets the store to NEVER_ASKED.
        String strStatus = jparam.getString("requestData");
        RatingStatus newStatus = parseStatus(strStatus);

        store.updateFeedbackStatus(newStatus, new RatingCallback() {
          @Override
          public void onSuccess(JSONObject response) {
            ServiceResponse jsResponse = createOkResponse(serviceRequest, response);

            sendResponse(serviceRequest, jsResponse, browserView);
          }

          @Override
          public void onError(JSONObject error) {
            ServiceResponse jsResponse = parseError(serviceRequest, error);

            sendResponse(serviceRequest, jsResponse, browserView);
          }
        });

        return;
      } catch (Exception ex) {
        sendResponse(serviceRequest, createErrorResponse(serviceRequest, "-1", ex.getMessage()), browserView);

        return;
      }
    } else if (operation.equals("openInStore")) {
      // The store page is launched with the view's context, while the request below uses the
      // context kept by this bridge; the store call also sets the status to OK.
      store.openInStore(browserView.getView().getContext());
      acknowledge(serviceRequest, browserView);
      store.sendRequest(FeedbackRequest.createOkStatusRequest(bridgeRequest, context), new RatingCallback() {
        @Override
        public void onSuccess(JSONObject response) {
          AppLogger.info("Send openInStore success" + response.toString());
        }

        @Override
        public void onError(JSONObject error) {
          AppLogger.error("Send openInStore fail" + error.toString());
        }
      });
    } else if (operation.equals("declineRequest")) {
      // Same order as sendFeedback: persist DECLINED, acknowledge, then send the decline report
      // and only log its outcome.
      store.setStatus(RatingStatus.DECLINED);
      acknowledge(serviceRequest, browserView);
      store.sendRequest(FeedbackRequest.createDeclineRequest(bridgeRequest, context), new RatingCallback() {
        @Override
        public void onSuccess(JSONObject response) {
          AppLogger.info("Send declineRequest success" + response.toString());
        }

        @Override
        public void onError(JSONObject error) {
          AppLogger.error("Send declineRequest fail" + error.toString());
        }
      });
    }
  }
}

/*
 * Sends JSON requests to the remote server through a gateway built by EngineFactory and reports
 * the outcome through ResponseCallback. A payload given as text is parsed first, and a parse
 * failure goes to onError without any network call. Successful replies are wrapped by
 * MessageBuilder with op "serverRequest". Gateway errors become error objects holding the error
 * code and message.
 */
package com.fenlenix.almasraf.services;

import android.content.Context;

import com.fenlenix.almasraf.util.AppLogger;
import com.fenlenix.dynamicengine.network.RequestInfo;
import com.fenlenix.dynamicengine.network.ResponseListener;
import com.fenlenix.dynamicengine.network.ServiceError;
import com.fenlenix.dynamicengine.network.NetworkResponse;
import com.fenlenix.dynamicengine.network.ServiceGateway;
import com.fenlenix.dynamicengine.factory.EngineFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Communicates with remote server.
 */
public class ServerBridge {

  /**
   * A shared instance created lazily by getInstance; the public constructor still lets callers
   * make separate instances, each with its own engine.
   */
  private static ServerBridge instance;
  private ServiceGateway engine;

  public ServerBridge(final Context context) {
    engine = EngineFactory.createEngine(context, true, false);
  }

  /**
   * Only the first call's context is used; later calls get the same instance whatever context they
   * pass.
   */
  public static ServerBridge getInstance(final Context context) {
    if (instance == null) {
      instance = new ServerBridge(context);
    }
    return instance;
  }

  public void sendRequest(final String payload, final ResponseCallback callback) {
    try {
      JSONObject jsonRequest = new JSONObject(payload);
      sendRequest(jsonRequest, callback);
    } catch (JSONException e) {
      e.printStackTrace();
      callback.onError(MessageBuilder.buildServerErrorResponse("ERROR_JSON_EXCEPTION", e.getMessage()));
    }
  }

  public void sendRequest(final JSONObject payload, final ResponseCallback callback) {
    final RequestInfo requestInfo = engine.createRequest(payload);
    engine.send(requestInfo, new ResponseListener() {
      @Override
      public void onError(ServiceError requestError, RequestInfo requestInfo) {
        AppLogger.info("makeServerRequest error: " + requestError.getErrorCode()
            + " " + requestError.getMessage());
        JSONObject errorResponse = MessageBuilder.buildServerErrorResponse(requestError.getErrorCode().toString(),
          requestError.getMessage());
        callback.onError(errorResponse);
      }

      @Override
      public void onResponse(NetworkResponse networkResponse, RequestInfo requestInfo) {
        AppLogger.info("makeServerRequest success: " + networkResponse.getText());
        final JSONObject serverResponse = MessageBuilder.wrapServerResponse(networkResponse.getJson());
        callback.onSuccess(serverResponse);
      }
    });

  }

  /**
   * Both methods receive a JSON object already shaped for a watch, so callers can forward it
   * without building anything more.
   */
  public interface ResponseCallback {
    void onSuccess(JSONObject response);
    void onError(JSONObject response);
  }

}

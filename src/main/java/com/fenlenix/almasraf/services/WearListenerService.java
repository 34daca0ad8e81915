/*
 * Answers requests from Android Wear devices received through the Wearable message API. Each
 * message is UTF-8 JSON with an "op", a "requestKey" and, for some ops, a "payload". User data and
 * PIN checks are answered locally through MessageBuilder, server requests go through the shared
 * ServerBridge, and unknown ops get an error reply. Each reply copies the request's requestKey so
 * the sender can match it, and goes back to the sending node on the path the request came on.
 */
package com.fenlenix.almasraf.services;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import com.fenlenix.almasraf.util.AppLogger;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to Android Wear events.
 */
public class WearListenerService extends WearableListenerService {
  private static final String SERVER_REQUEST_KEY = "serverRequest";
  private static final String VALIDATE_PIN_KEY = "validatePin";
  private static final String USER_DATA_KEY = "userData";
  private static final String OP_KEY = "op";
  private static final String PAYLOAD_KEY = "payload";
  private static final String REQUEST_KEY = "requestKey";
  private static final String PIN_KEY = "pin";

  private ServerBridge serverBridge;

  /**
   * Sending runs on a new thread, and the Task listeners only log, so a failed delivery is neither
   * retried nor reported to the sender.
   */
  private void sendResponse(final String receivedData, final String receivedFromNode, final String originalPath) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          final Task<Integer> messageTask = Wearable.getMessageClient(
            getApplicationContext()).sendMessage(receivedFromNode, originalPath, receivedData.getBytes("UTF-8"));
          messageTask.addOnSuccessListener(new OnSuccessListener<Integer>() {
            @Override
            public void onSuccess(Integer result) {
              AppLogger.info("Service successfully sent the message");
            }
          });
          messageTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
              AppLogger.error("Service error while sending response: " + e.getMessage());
            }
          });
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
      }
    }).start();
  }

  private void handleMessage(JSONObject message, final String fromNode, final String path) {
    try {
      final String op = message.getString(OP_KEY);
      // requestKey is required: getString throws when it is missing, and the catch below drops the
      // message with no reply.
      final String requestKey = message.getString(REQUEST_KEY);
      // If message is for getting the user data, immediately reply to the client
      JSONObject response;
      if (op.equals(USER_DATA_KEY)) {
        response = MessageBuilder.buildDeviceData(getApplicationContext());
        // For example, {"op":"userData","requestKey":"7"} is answered with the device data object
        // plus "requestKey":"7".
        response.put(REQUEST_KEY, requestKey);
        sendResponse(response.toString(), fromNode, path);
        return;
      } else if (op.equals(SERVER_REQUEST_KEY)) {
        // Server requests return here because their reply comes later through the callback in
        // forwardRequest, which adds the key itself.
        forwardRequest(message.getJSONObject(PAYLOAD_KEY), requestKey, fromNode, path);
        return;
      } else if (op.equals(VALIDATE_PIN_KEY)) {
        // The payload must be an object such as {"pin":"1234"}; a missing payload or pin throws,
        // and no reply is sent.
        response = MessageBuilder.buildPinResponse(message.getJSONObject(PAYLOAD_KEY).getString(PIN_KEY),
          getApplicationContext());
      } else {
        // Unknown ops are answered with op "nop" and OPERATION_NOT_FOUND rather than dropped.
        response = MessageBuilder.buildErrorResponse("nop", "OPERATION_NOT_FOUND", "Operation not found.");
      }
      response.put(REQUEST_KEY, requestKey);

      sendResponse(response.toString(), fromNode, path);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private void forwardRequest(final JSONObject message, final String requestKey, final String fromNode,
                             final String originalPath) {
    serverBridge.sendRequest(message, new ServerBridge.ResponseCallback() {
      @Override
      public void onSuccess(JSONObject response) {
        try {
          // Success and error replies are handled the same way: each gets the key and goes back on
          // the original path.
          response.put(REQUEST_KEY, requestKey);
          sendResponse(response.toString(), fromNode, originalPath);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onError(JSONObject response) {
        try {
          response.put(REQUEST_KEY, requestKey);
          sendResponse(response.toString(), fromNode, originalPath);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  @Override
  public void onMessageReceived(MessageEvent messageEvent) {
    // Text that is not valid JSON is caught below and dropped without a reply.
    super.onMessageReceived(messageEvent);
    try {
      String text = new String(messageEvent.getData(), "UTF-8");
      // The message may carry the PIN, so only its size is logged
      AppLogger.info("Service received: " + text.length() + " characters");
      final JSONObject message = new JSONObject(text);
      handleMessage(message, messageEvent.getSourceNodeId(), messageEvent.getPath());
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Uses the shared ServerBridge instance, while WatchService builds its own.
    serverBridge = ServerBridge.getInstance(getApplicationContext());
    AppLogger.info("Service created");

  }
}

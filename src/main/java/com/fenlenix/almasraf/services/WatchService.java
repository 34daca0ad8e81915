/*
 * Serves a Samsung Gear watch through the Samsung Accessory SDK, keeping the socket of the latest
 * accepted connection as shared state. Incoming bytes are read as UTF-8 operation text. Text
 * starting with "serverRequest" goes to the server through ServerBridge, and other operations such
 * as device data and PIN checks are answered locally through MessageBuilder. Each reply is written
 * on a new thread to channel 0 of the current socket, and it is skipped when the connection has
 * been lost and the socket field is null.
 */
package com.fenlenix.almasraf.services;

import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import com.fenlenix.almasraf.util.AppLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/*
 * This class extends the SAAgent class. It accepts connections from the
 * Gear device and answers the operations it sends over the accessory socket.
 */

public class WatchService extends SAAgent {
  public class LocalBinder extends Binder {
    public WatchService getService() {
      return WatchService.this;
    }
  }

  /******** Operations that can be received from watch *********************/
  private static final String DEVICE_DATA_OP = "getDeviceData";
  /**
   * "getDeviceData" must match exactly, while "validatePin" and "serverRequest" are matched as
   * prefixes followed directly by the PIN text or the request JSON.
   */
  private static final String VALIDATE_PIN_OP = "validatePin";
  private static final String SERVER_REQUEST_OP = "serverRequest";

  /******* Error keys *******************************************************/
  private final static String ERROR_UNKNOWN_OP_KEY = "ERROR_UNKNOWN_OPERATION";
  private static final String TAG = "WatchService";

  private Toast toast;
  private ServerBridge requestHandler;

  private final IBinder binder = new LocalBinder();
  /**
   * Only one connection is held: a later successful connection replaces it, and
   * onServiceConnectionLost sets it back to null.
   */
  private AccessorySocket accessorySocket = null;
  Handler handler = new Handler();

  /**
   * Create a Watch Service by calling the parent class (SAAgent) constructor with the service name and the socket class.
   */
  public WatchService() {
    // Passing AccessorySocket.class lets the SDK create sockets of this type, which is why
    // onServiceConnectionResponse can cast the socket to it.
    super(TAG, AccessorySocket.class);
  }

  private String processOperation(String opData) {
    final String payload;
    if (DEVICE_DATA_OP.equals(opData)) {
      payload = MessageBuilder.buildDeviceData(getApplicationContext()).toString();
    } else if (opData.startsWith(VALIDATE_PIN_OP)) {
      // For example, "validatePin1234" gives the pin part "1234"; replace removes every occurrence
      // of "validatePin", not just the leading one.
      String pinPart = opData.replace(VALIDATE_PIN_OP, "");
      payload = MessageBuilder.buildPinResponse(pinPart, getApplicationContext()).toString();
    } else {
      // The unknown-operation code is also used as the op field, so the watch sees op
      // "ERROR_UNKNOWN_OPERATION".
      payload = MessageBuilder.buildErrorResponse(ERROR_UNKNOWN_OP_KEY, ERROR_UNKNOWN_OP_KEY, "Operation not recognized").toString();
    }
    return payload;
  }

  private void showToast(String data, final int duration) {
    if (toast != null) {
      toast.cancel();
    }
    toast = Toast.makeText(getApplicationContext(), data, duration);
    toast.show();
  }

  /**
   * Returns false only for the update-recommended case and true for every other type; an
   * unsupported vendor or device also stops the service.
   */
  private boolean handleSdkException(SsdkUnsupportedException e) {
    e.printStackTrace();
    int errType = e.getType();

    if (errType == SsdkUnsupportedException.VENDOR_NOT_SUPPORTED
      || errType == SsdkUnsupportedException.DEVICE_NOT_SUPPORTED) {
      // Samsung Accessory SDK can not be used on this device, so the service stops itself.
      stopSelf();
    } else if (errType == SsdkUnsupportedException.LIBRARY_NOT_INSTALLED) {
      AppLogger.error("You need to install Samsung Accessory SDK to use this application.");
    } else if (errType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_REQUIRED) {
      AppLogger.error("You need to update Samsung Accessory SDK to use this application.");
    } else if (errType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED) {
      AppLogger.error("We recommend that you update your Samsung Accessory SDK before using this application.");
      return false;
    }
    return true;
  }

  private void forwardServerRequest(String operation) {
    // Stripping the prefix turns "serverRequest{...}" into the JSON text "{...}" that ServerBridge
    // parses; a parse failure comes back through onError as an error reply.
    String serverRequestPart = operation.replace(SERVER_REQUEST_OP, "");

    AppLogger.info("makeServerRequest: " + serverRequestPart);
    requestHandler.sendRequest(serverRequestPart, new ServerBridge.ResponseCallback() {
      @Override
      public void onSuccess(final JSONObject response) {
        // The send runs on a new thread, as local replies do; the null check reads the socket at
        // send time, so a reply for a lost connection is dropped.
        new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              if (accessorySocket != null) {
                accessorySocket.send(getServiceChannelId(0), response.toString().getBytes());
              }
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }).start();
      }

      @Override
      public void onError(final JSONObject response) {
        new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              if (accessorySocket != null) {
                accessorySocket.send(getServiceChannelId(0), response.toString().getBytes());
              }
            } catch (IOException w) {
              w.printStackTrace();
            }
          }
        }).start();
      }
    });
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    SA mAccessory = new SA();
    try {
      // The SDK must be initialized before connections can be served; unsupported cases go to
      // handleSdkException, and any other failure stops the service.
      mAccessory.initialize(this);
      requestHandler = new ServerBridge(getApplicationContext());
    } catch (SsdkUnsupportedException e) {
      // try to handle SsdkUnsupportedException
      if (handleSdkException(e)) {
        return;
      }
    } catch (Exception e) {
      e.printStackTrace();
      /*
       * Samsung Accessory SDK can not be used, so the service stops itself.
       */
      stopSelf();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    AppLogger.error("onDestroy Called");
    // A null socket here means the connection was already lost, so there is nothing to close.
    if (accessorySocket != null && accessorySocket.isConnected()) {
      AppLogger.error("onDestroy Called: closing connection");
      accessorySocket.close();
    }
  }

  @Override
  protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
    AppLogger.info("onFindPeerAgentResponse : result =" + result);
  }

  @Override
  protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
    if (peerAgent != null) {
      // Any non-null peer is accepted, and the resulting socket arrives in
      // onServiceConnectionResponse.
      acceptServiceConnectionRequest(peerAgent);
    }
  }

  @Override
  protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
    // Only a successful result replaces the stored socket; CONNECTION_ALREADY_EXIST is logged and
    // the current socket is kept.
    if (result == SAAgent.CONNECTION_SUCCESS) {
      if (socket != null) {
        this.accessorySocket = (AccessorySocket) socket;
      }
    } else if (result == SAAgent.CONNECTION_ALREADY_EXIST) {
      AppLogger.error("onServiceConnectionResponse, CONNECTION_ALREADY_EXIST");
    }
  }

  public class AccessorySocket extends SASocket {
    public AccessorySocket() {
      super(AccessorySocket.class.getName());
    }

    @Override
    public void onError(int channelId, String errorString, int error) {
    }

    @Override
    public void onReceive(int channelId, byte[] data) {
      // Data that arrives after the connection was marked lost is ignored.
      if (accessorySocket == null) {
        return;
      }
      String operation;
      try {
        operation = new String(data, "UTF-8");
        // The payload may carry the PIN, so only its size is logged
        AppLogger.info("Received data: " + data.length + " bytes");
        // Server requests are checked first because their reply comes later from the network;
        // everything else is answered at once and then sent on a new thread.
        if (operation.startsWith(SERVER_REQUEST_OP)) {
          forwardServerRequest(operation);
        } else {
          final String response;
          response = processOperation(operation);
          new Thread(new Runnable() {
            @Override
            public void run() {
              try {
                if (accessorySocket != null) {
                  accessorySocket.send(getServiceChannelId(0), response.getBytes());
                }
              } catch (IOException e) {
                e.printStackTrace();
              }
            }
          }).start();
        }
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }

    @Override
    protected void onServiceConnectionLost(int reason) {
      // Clearing the field makes pending send threads and later onReceive calls skip the socket.
      accessorySocket = null;
    }
  }

}

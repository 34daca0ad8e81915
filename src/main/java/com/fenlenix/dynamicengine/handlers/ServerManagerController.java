/*
 * Forwards a web-layer request either to a JavaScript mock in the web view or to a network
 * gateway, and returns the answer through a ResultCallback. execute checks the native-mock feature
 * flag and the shared web view. When both allow it, the request JSON is passed to
 * DEServerMock.onServerRequest on the main thread, and the string that evaluation returns becomes
 * the response body. Otherwise the JSON is sent as a ServerRequest through the ServiceGateway from
 * EngineFactory. Success replies carry the response JSON with null error fields; failures carry
 * null data, an error code string and a message.
 */
package com.fenlenix.dynamicengine.handlers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.bridge.AssetPaths;
import com.fenlenix.dynamicengine.controller.Controller;
import com.fenlenix.dynamicengine.factory.EngineFactory;
import com.fenlenix.dynamicengine.network.NetworkResponse;
import com.fenlenix.dynamicengine.network.RequestInfo;
import com.fenlenix.dynamicengine.network.ResponseListener;
import com.fenlenix.dynamicengine.network.ServerError;
import com.fenlenix.dynamicengine.network.ServerRequest;
import com.fenlenix.dynamicengine.network.ServerResponse;
import com.fenlenix.dynamicengine.network.ServiceError;
import com.fenlenix.dynamicengine.network.ServiceGateway;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.view.BrowserView;

import org.json.JSONObject;

public class ServerManagerController extends Controller {

    /**
     * Obtained once in the constructor and reused for every execute call.
     */
    private ServiceGateway serverManager;

    public ServerManagerController(Context context, boolean eventSender) {
        super("DEServerManagerController");
        serverManager = EngineFactory.getEngine(context, false);
    }

    /**
     * The request JSON is inserted unquoted, so the mock receives an object literal; for example,
     * {"a":1} becomes DEServerMock.onServerRequest({"a":1});
     */
    private String buildMockScript(final String request) {
        return String.format("DEServerMock.onServerRequest(%s);", request);
    }

    private void sendErrorResult(ServiceError error, ResultCallback callback) {
        // A null error code is reported as "UNKNOWN"; otherwise the code's toString is used.
        callback.onResult(null, error.getErrorCode()!=null?error.getErrorCode().toString():"UNKNOWN", error.getMessage());
    }

    private void sendSuccessResult(NetworkResponse response, ResultCallback callback) {
        callback.onResult(response.getJson(), null, null);
    }

    private void handleMockRequest(JSONObject data, final ResultCallback callback, final BrowserView browser) {
        final String script = buildMockScript(data.toString());

        // Posting to the main looper runs the evaluation on the UI thread, whatever thread execute
        // was called on.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                browser.evaluateJavascript(script, new BrowserView.JsResultCallback() {
                    @Override
                    public void onResult(String response) {
                        // A null JS result becomes GENERIC_ERROR with the message "MockResponse
                        // null". Any other result is turned into bytes with the platform default
                        // charset and wrapped as a ServerResponse.
                        if (response==null) {
                            sendErrorResult(new ServerError (ServiceError.ErrorCode.GENERIC_ERROR, "MockResponse null"), callback);
                        }
                        else {
                            sendSuccessResult(new ServerResponse (response.getBytes()), callback);
                        }
                    }
                });
            }
        });
    }

    private RequestInfo toServerRequest (JSONObject data) {
        // The whole request object is serialized as the request body.
        return new ServerRequest(null, data.toString(), false);
    }

    @Override
    public Intent buildIntent(JSONObject data) {
        return null;
    }

    @Override
    public JSONObject parseResult(int requestCode, Intent returnedData) {
        return null;
    }

    @Override
    public void execute(JSONObject data, final ResultCallback callback) {

        AppLogger.debug(getClass().getCanonicalName() + " called", "receive " + data.toString());

        // When the mock is enabled but no web view is available, the request falls through to the
        // network path.
        if (AppConfig.getInstance().getFeatureFlags().isNativeMockEnabled()) {
            BrowserView web = AssetPaths.getWebView();
            if (web!=null) {
                handleMockRequest(data, callback, web);
                return;
            }
        }

        RequestInfo request = toServerRequest(data);

        // execute returns after handing the request to send; the caller's callback is invoked
        // later from one of the listener methods.
        serverManager.send(request, new ResponseListener() {
            @Override
            public void onError(ServiceError error, RequestInfo request) {
                AppLogger.debug(getClass().getCanonicalName(), "HandleErrorResult "+ error.toString());
                sendErrorResult(error, callback);
            }

            @Override
            public void onResponse(NetworkResponse response, RequestInfo request) {
                AppLogger.debug(getClass().getCanonicalName(), "HandleSuccessResult "+ response.getText());
                sendSuccessResult(response, callback);
            }
        });
    }
}

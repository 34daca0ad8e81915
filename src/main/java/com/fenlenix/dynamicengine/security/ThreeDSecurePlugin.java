/*
 * Runs a 3-D Secure payment for the JavaScript page. The "confirmSecure" bridge handler parses the
 * page's parameters, shows a spinner and posts the request to the configured 3-D Secure server.
 * requestCallback takes a Base64 HTML popup from the reply and starts ThreeDSecurePoller with the
 * request JSON, polling delay, timeout and that HTML. onActivityResult maps the poller's result
 * code to a status word. The error paths and onActivityResult all hide the spinner and run, in the
 * saved view, a DEPaymentService.paymentCompleted call built by buildResult.
 */
package com.fenlenix.dynamicengine.security;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.util.SparseArray;

import com.fenlenix.dynamicengine.Plugin;
import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.dialog.SpinnerDialog;
import com.fenlenix.dynamicengine.network.HttpRequestManager;
import com.fenlenix.dynamicengine.network.NetworkResponse;
import com.fenlenix.dynamicengine.network.RequestInfo;
import com.fenlenix.dynamicengine.network.ResponseListener;
import com.fenlenix.dynamicengine.network.ServerRequest;
import com.fenlenix.dynamicengine.network.ServiceError;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.utils.StringUtils;
import com.fenlenix.dynamicengine.view.BridgeRequest;
import com.fenlenix.dynamicengine.view.BrowserView;
import com.fenlenix.dynamicengine.view.RequestRouter;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements the methods available to the javascript world for the 3D Secure payment service.
 */
public class ThreeDSecurePlugin extends Plugin {
    /**
     * Maps an Activity result code to the status word sent to the page: RESULT_OK and 2 give
     * "success", 3 and 4 give "failed", RESULT_CANCELED gives "cancelled", and any other code
     * gives null.
     */
    private static SparseArray<String> resultMessages = new SparseArray<>();
    /**
     * The view that issued the latest confirmSecure call; each call overwrites it, and every later
     * result is run in it.
     */
    private BrowserView pendingView;
    /**
     * Parameters of the latest confirmSecure call, read again in requestCallback when the poller
     * is started.
     */
    private ThreeDParams requestParams;
    private SpinnerDialog loader;

    /**
     * Listener for the first request to the 3dSecure server.
     */
    private ResponseListener requestCallback = new ResponseListener() {

        @Override
        public void onError(ServiceError reason, RequestInfo requestInfo) {
            loader.hideSpinner();
            // The server error's message is appended to the error text, and jsonResponse is sent
            // as an empty object.
            String result = buildResult("failed", "", "Error during the first request to the 3dSecure server. Error is: " + reason.getMessage());
            pendingView.runJavascript(result);
        }

        @Override
        public void onResponse(NetworkResponse response, RequestInfo requestInfo) {
            try {
                long start = System.currentTimeMillis();
                // The body's text is parsed along
                // res.header.body.transactionStatus.additionalInfo; any missing level throws
                // JSONException, handled below.
                String nativePayResponse = new JSONObject(response.getText())
                        .getJSONObject("res")
                        .getJSONObject("header")
                        .getJSONObject("body")
                        .getJSONObject("transactionStatus")
                        .getString("additionalInfo");
                AppLogger.debug("Json read time: " + (System.currentTimeMillis() - start) + "ms");

                long decodeStart = System.currentTimeMillis();
                // The decoded bytes become the popup HTML using the platform default charset.
                String popHtml = new String(Base64.decode(nativePayResponse, Base64.DEFAULT));
                AppLogger.debug("decode base 64 time: " +(System.currentTimeMillis()-decodeStart)+"ms");

                Intent intent = new Intent(activity, ThreeDSecurePoller.class);
                // The delay and timeout getters return a boxed Long, so Java picks the
                // Serializable overload of putExtra, and a missing value is stored as null rather
                // than as a long.
                intent.putExtra("json_extra", requestParams.getJsonRequest());
                intent.putExtra("polling_delay_extra", requestParams.getPollingMillis());
                intent.putExtra("timeout_extra", requestParams.getTimeoutMillis());
                intent.putExtra("popup_html_extra", popHtml);
                // getItemId() serves as the request code; the spinner stays up until
                // onActivityResult hides it.
                activity.startActivityForResult(intent, getItemId());
            } catch (JSONException e) {
                AppLogger.error("Error while parsing the json response. String response was: " + response.getText(), e);
                loader.hideSpinner();
                pendingView.runJavascript(buildResult("failed", "", "Error while parsing the first response of the 3dSecure server. Error is: " + e.getMessage()));
            }
        }
    };
    /**
     * One client per plugin, built from AppConfig's 3-D Secure server URL, retry count and server timeout
     * when the plugin is created.
     */
    private HttpRequestManager requestClient = new HttpRequestManager(AppConfig.getInstance().getThreeDSecureServerUrl(),
            AppConfig.getInstance().getMaxRetries(), AppConfig.getInstance().getServerTimeout(), true );


    static {
        resultMessages.put(Activity.RESULT_OK, "success");
        resultMessages.put(2, "success");
        resultMessages.put(3, "failed");
        resultMessages.put(4, "failed");
        resultMessages.put(Activity.RESULT_CANCELED, "cancelled");
    }


    public ThreeDSecurePlugin(Activity activity, int requestCode) {
        super(activity, requestCode);
        // One spinner with an empty message, built per plugin and shared by every request.
        loader = new SpinnerDialog(activity, "");
    }


    /**
     * Builds the JSON to be passed to the JS callback.
     */
    private String buildResult(String status, String json, String errorInfo) {
        // Callers may pass "" when there is no payload, and it is sent as an empty object.
        if (StringUtils.isEmpty(json)) {
            json = "{}";
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("result", status);
            // If json is not valid JSON this throws, the catch only logs, and the object keeps
            // just "result", so errorInfo is never added.
            obj.put("jsonResponse", new JSONObject(json));
            obj.put("errorInfo", errorInfo);
        } catch (JSONException e) {
            AppLogger.error("Error while creating the result function.", e);
        }
        // Example: buildResult("failed", "", "x") wraps
        // {"result":"failed","jsonResponse":{},"errorInfo":"x"} as the single argument of a
        // DEPaymentService.paymentCompleted call, which callers pass to runJavascript.
        return AppLogger.buildNativeCall("DEPaymentService.paymentCompleted", new String[]{obj.toString()});
    }


    /**
     * Registers the handler that starts the 3dSecure request.
     */
    @Override
    protected void populate(Map<String, RequestRouter.RequestHandler> requestHandlerMap) {
        requestHandlerMap.put("confirmSecure", new RequestRouter.RequestHandler() {
            @Override
            public void onRequest(BridgeRequest request, BrowserView browserView) {
                // Stored before sending because requestCallback and onActivityResult run later and
                // read these fields.
                pendingView = browserView;
                // Invalid JSON in the first parameter throws IllegalArgumentException here, before
                // the spinner is shown or anything is sent.
                requestParams = new ThreeDParams(request.getParam(0));
                loader.showSpinner();
                ServerRequest serverRequest = new ServerRequest("threeDStartRequestContext", requestParams.getJsonRequest(), true);
                requestClient.send(serverRequest, requestCallback);
            }
        });

    }


    /**
     * Uses the result code received from the ThreeDSecurePoller to know if the payment was successful or not.
     *
     * @param resultCode The result code.
     * @param data       The details information of the result.
     */
    @Override
    public void onActivityResult(int resultCode, Intent data) {
        loader.hideSpinner();
        String json = "{}";
        String errorInfo = "";
        if (data != null) {
            if (data.hasExtra("json_extra")) {
                json = data.getStringExtra("json_extra");
            }
            if (data.hasExtra("error_info")) {
                errorInfo = data.getStringExtra("error_info");
            }
        }
        // Example: resultCode 3 with a json_extra gives status "failed" and that JSON as
        // jsonResponse; with no extras the page gets {} and an empty errorInfo.
        String status = resultMessages.get(resultCode);
        // The isEmpty check also covers a json_extra that was present but empty.
        String result = buildResult(status, StringUtils.isEmpty(json) ? "{}" : json, errorInfo);
        pendingView.runJavascript(result);
    }


    /**
     * Wraps the JSON object passed by the page; timeoutTimeMillis and pollingTimeMillis are
     * optional, and jsonRequest is required.
     */
    private class ThreeDParams {
        private JSONObject json;

        public ThreeDParams(String jsonParams) {
            try {
                this.json = new JSONObject(jsonParams);
            } catch (JSONException e) {
                throw new IllegalArgumentException("Invalid JSON parameter was sent by Javascript");
            }
        }

        public Long getTimeoutMillis() {
            try {
                // A missing or non-numeric value yields null instead of an exception.
                return json.getLong("timeoutTimeMillis");
            } catch (JSONException e) {
                return null;
            }
        }

        public Long getPollingMillis() {
            try {
                return json.getLong("pollingTimeMillis");
            } catch (JSONException e) {
                return null;
            }
        }

        public String getJsonRequest() {
            try {
                return json.getString("jsonRequest");
            } catch (JSONException e) {
                // onRequest calls this getter before requestCallback does, so a missing key fails
                // there before any request is sent.
                throw new UnsupportedOperationException("The request sent from the Javascript must have the json in order to do the server request.");
            }
        }
    }
}

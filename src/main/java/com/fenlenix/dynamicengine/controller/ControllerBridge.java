/*
 * Exposes controllers to the web page as two service operations, presentController and sendData,
 * which the singleton's constructor registers once. Each handler reads controllerKey and an
 * optional data object from the request, passes them to ControllerManager and returns null at
 * once. The page's reply is sent later with sendResponseAsync when the manager calls back. A
 * success wraps the controller output under controllerResult or dataResult, and an error passes on
 * the manager's code and text, for example CONTROLLER_NOT_FOUND for an unknown key.
 */
package com.fenlenix.dynamicengine.controller;

import com.fenlenix.dynamicengine.service.OperationService;
import com.fenlenix.dynamicengine.service.ServiceRequest;
import com.fenlenix.dynamicengine.service.ServiceResponse;
import com.fenlenix.dynamicengine.view.BrowserView;

import org.json.JSONException;
import org.json.JSONObject;

public class ControllerBridge extends OperationService {

	private static ControllerBridge instance;
	
	/**
	 * Created on the first call and reused after that.
	 */
	public static ControllerBridge getInstance() {
		if (instance == null) {
			instance = new ControllerBridge();
		}
		return instance;
	}

	private ControllerBridge(){
		operationHandlers.put("presentController", new ServiceRequest.OperationHandler() {
            @Override
            public ServiceResponse handle(final ServiceRequest request, BrowserView view) {
                try {
                    // getString throws if controllerKey is absent. The exception is printed and
                    // answered with GENERIC_ERROR.
                    final String controllerKey = request.getRequestData().getString("controllerKey");
                    // A missing or non-object data field is replaced by an empty object, so
                    // controllers never receive null from this path.
                    JSONObject data = request.getRequestData().optJSONObject("data");
                    if (data == null)
                        data = new JSONObject();
                    // Captured in a final local so the anonymous callback can send the reply to
                    // the same view.
                    final BrowserView webView = view;
                    ControllerManager.getInstance().present(controllerKey, data, new ControllerManager.PresentCallback() {
                        @Override
                        public void onResult(JSONObject result, String errorCode, String errorDescr) {
                            // A null error code means success; the manager calls back with
                            // (result, null, null) when an activity result matches.
                            if (errorCode == null) {
                                JSONObject resultObj = new JSONObject();
                                try {
                                    // The success body is {"controllerResult": <controller
                                    // output>}.
                                    resultObj.put("controllerResult", result);
                                } catch (JSONException e) {
                                    sendResponseAsync(request, createErrorResponse(request, "GENERIC_ERROR",
                                            "Resulting data from presentation controller could not be sent to the page."), webView);
                                }
                                sendResponseAsync(request, createOkResponse(request, resultObj), webView);
                            } else {
                                // Error replies carry the manager's code unchanged, for example
                                // CONTROLLER_ALREADY_ON_SCREEN when another presentation is
                                // pending.
                                sendResponseAsync(request, createErrorResponse(request, errorCode, errorDescr), webView);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    return createErrorResponse(request, "GENERIC_ERROR", e.getMessage());
                }
                // Null here means there is no immediate reply; the answer for this request comes
                // from sendResponseAsync in the callback.
                return null;
            }
        });
		operationHandlers.put("sendData", new ServiceRequest.OperationHandler() {
            @Override
            public ServiceResponse handle(final ServiceRequest request, BrowserView view) {
                try {
                    // Unlike presentController, this launches no activity; the result of the
                    // controller's execute comes back through the manager.
                    final String controllerKey = request.getRequestData().getString("controllerKey");
                    JSONObject data = request.getRequestData().optJSONObject("data");
                    if (data == null)
                        data = new JSONObject();
                    final BrowserView webView = view;
                    ControllerManager.getInstance().requestData(controllerKey, data, new ControllerManager.DataCallback() {
                        @Override
                        public void onResult(JSONObject result, String errorCode, String errorDescr) {
                            if (errorCode == null) {
                                JSONObject resultObj = new JSONObject();
                                try {
                                    // The success body is {"dataResult": <controller output>}.
                                    resultObj.put("dataResult", result);
                                } catch (JSONException e) {
                                    sendResponseAsync(request, createErrorResponse(request, "GENERIC_ERROR",
                                            "Resulting data from data request could not be sent to the page."), webView);
                                }
                                sendResponseAsync(request, createOkResponse(request, resultObj), webView);
                            } else {
                                sendResponseAsync(request, createErrorResponse(request, errorCode, errorDescr), webView);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    return createErrorResponse(request, "GENERIC_ERROR", e.getMessage());
                }
                // As above, the reply is sent asynchronously from the callback.
                return null;
            }
        });
	}
	
}

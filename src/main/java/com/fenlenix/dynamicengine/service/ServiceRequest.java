/*
 * Wraps the JSON string a page sends for a service call and reads its serviceName,
 * serviceOperation, requestKey and requestData fields through JsonUtils.
 */
package com.fenlenix.dynamicengine.service;

import com.fenlenix.dynamicengine.utils.JsonUtils;
import com.fenlenix.dynamicengine.view.BrowserView;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceRequest {
	
	private JSONObject requestJson;
	
	private static String SERVICE_NAME_KEY = "serviceName";
	private static String REQUEST_KEY_KEY = "requestKey";
	private static String OPERATION_KEY = "serviceOperation";
	private static String REQUEST_DATA_KEY = "requestData";
	
	public ServiceRequest(String json) {
		try {
			requestJson = new JSONObject(json);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getServiceName() {
		return JsonUtils.getString(requestJson, SERVICE_NAME_KEY);
	}
	
	public String getOperation() {
		return JsonUtils.getString(requestJson, OPERATION_KEY);
	}
	
	public String getRequestKey() {
		return JsonUtils.getString(requestJson, REQUEST_KEY_KEY);
	}
	
	public JSONObject getRequestData() {
		return JsonUtils.getJSONObject(requestJson, REQUEST_DATA_KEY);
	}
	
	@Override
	public String toString() {
		return requestJson.toString();
	}
	
	/**
	 * Implemented per operation and stored in OperationService.operationHandlers, which calls
	 * handle on a background thread.
	 */
	public interface OperationHandler {
		public ServiceResponse handle(ServiceRequest request, BrowserView webView);
	}

}

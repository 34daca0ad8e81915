/*
 * Builds the JSON envelope sent back to a page. It echoes the request's serviceName,
 * serviceOperation and requestKey and adds status and responseData; toString gives the text
 * BaseService passes to the page.
 */
package com.fenlenix.dynamicengine.service;

import com.fenlenix.dynamicengine.utils.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceResponse {

	private JSONObject response;
	
	public ServiceResponse(String serviceName, String operation, String requestKey, String status, JSONObject responseData) {
		response = new JSONObject();
		
		try {
			response.put("serviceName", serviceName);
			response.put("serviceOperation", operation);
			response.put("requestKey", requestKey);
			// org.json drops a key whose value is null, so a null responseData or requestKey is
			// left out of the envelope.
			response.put("responseData", responseData);
			response.put("status", status);
		}
		catch (JSONException e) {
			AppLogger.error("Could not create service response object.", e);
		}
	}
	
	public ServiceResponse(ServiceRequest request, String status, JSONObject responseData) {
		this(request.getServiceName(), request.getOperation(), request.getRequestKey(), status, responseData);
	}
	
	@Override
	public String toString() {
		return response.toString();
	}
}

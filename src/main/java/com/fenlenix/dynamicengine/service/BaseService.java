/*
 * Base for bridge services. It builds JSON success and error responses and delivers them to the
 * page by calling DEBaseService.serviceResponse in a BrowserView, either at once or after an
 * AsyncTask round trip. Subclasses may override getRequiredPermissions, which here returns null.
 */
package com.fenlenix.dynamicengine.service;

import android.os.AsyncTask;

import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.view.BrowserView;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.common.base.Preconditions;

public abstract class BaseService {

	/**
	 * Wraps the code and message as {"error":{"errorCode":…,"errorMessage":…}} under status
	 * STATUS_ERROR and returns null if building the JSON fails. Both strings must be non-null, or
	 * Preconditions throws NullPointerException.
	 */
	protected ServiceResponse createErrorResponse(ServiceRequest serviceRequest, String errorCode, String errorMessage) {
		Preconditions.checkNotNull(errorCode, "errorCode");
		Preconditions.checkNotNull(errorMessage, "errorMessage");

		JSONObject json = new JSONObject();
		try {
			json.put("errorCode", errorCode);
			json.put("errorMessage", errorMessage);

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		JSONObject error = new JSONObject();
		try {
			error.put("error", json);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return new ServiceResponse(serviceRequest, "STATUS_ERROR", error);
	}
	
	protected ServiceResponse createOkResponse(ServiceRequest serviceRequest, JSONObject jsonData) {
		return new ServiceResponse(serviceRequest, "STATUS_OK", jsonData);
	}
	
	public String[] getRequiredPermissions() {
		return null;
	}

	/**
	 * Runs the script on the given view directly, on the calling thread.
	 */
	protected void sendResponse(ServiceRequest serviceRequest, ServiceResponse serviceResponse, BrowserView webView) {
		Preconditions.checkNotNull(serviceRequest, "serviceRequest");
		Preconditions.checkNotNull(serviceResponse, "serviceResponse");
		Preconditions.checkNotNull(webView, "webView");

		String resp = serviceResponse.toString();
		String js = AppLogger.buildNativeCall("DEBaseService.serviceResponse", new String[] { resp });
		webView.runJavascript(js);
	}

	/**
	 * The background step does nothing; the AsyncTask only moves sendResponse into onPostExecute,
	 * which runs on the UI thread.
	 */
	protected void sendResponseAsync(final ServiceRequest serviceRequest, final ServiceResponse serviceResponse, final BrowserView webView) {
		Preconditions.checkNotNull(serviceRequest, "serviceRequest");
		Preconditions.checkNotNull(serviceResponse, "serviceResponse");
		Preconditions.checkNotNull(webView, "webView");

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			protected Void doWork(Void... params) {
				return null;
			}

			protected void finish(Void result) {
				super.onPostExecute(result);
				sendResponse(serviceRequest, serviceResponse, webView);
			}

			@Override
			protected Void doInBackground(Void... params) {
				return doWork(params);
			}

			@Override
			protected void onPostExecute(Void result) {
				finish(result);
			}
		};
		task.execute();
	}

}

/*
 * Dispatches a bridge service request to the handler registered for its operation name and sends
 * the handler's response back to the page. handleRequest parses parameter 0 as a ServiceRequest
 * and answers NOT_SUPPORTED or OPERATION_NOT_FOUND at once. Otherwise it runs the handler on an
 * AsyncTask background thread and sends the result from onPostExecute. Subclasses fill
 * operationHandlers and may override isSupported.
 */
package com.fenlenix.dynamicengine.service;

import android.os.AsyncTask;

import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.view.BridgeRequest;
import com.fenlenix.dynamicengine.view.BrowserView;

import java.util.HashMap;
import java.util.Map;

import com.google.common.base.Preconditions;

public class OperationService extends BaseService {

	/**
	 * Keyed by the serviceOperation value of the request; empty until a subclass adds entries.
	 */
	protected Map<String, ServiceRequest.OperationHandler> operationHandlers = new HashMap<String, ServiceRequest.OperationHandler>();

	public void handleRequest(BridgeRequest request, final BrowserView webView) {
		Preconditions.checkNotNull(request, "request");
		Preconditions.checkNotNull(webView, "webView");

		// With no parameters only an error is logged and nothing is sent back to the page.
		if (request.getParameters().size() == 0) {
			AppLogger.error("Malformed service request. The service request data could not be retrieved.");
			return;
		}
		
		final ServiceRequest serviceRequest = new ServiceRequest(request.getParam(0));
		String operation = serviceRequest.getOperation();
		// Support is checked before the operation is looked up, so an unsupported service reports
		// NOT_SUPPORTED even for an unknown operation.
		if(!isSupported())
		{
			final ServiceResponse response = createErrorResponse(serviceRequest, "NOT_SUPPORTED", "The service is not supported on this device.");
			sendResponse(serviceRequest, response, webView);
			return;
		}

		final ServiceRequest.OperationHandler handler = operationHandlers.get(operation);
		if (handler == null) {
			final ServiceResponse response = createErrorResponse(serviceRequest, "OPERATION_NOT_FOUND", "The specified operation could not be handled.");
			sendResponse(serviceRequest, response, webView);
			return;
		}

		AsyncTask<Void, Void, ServiceResponse> task = new AsyncTask<Void, Void, ServiceResponse>() {

			protected ServiceResponse doWork(Void... params) {
				return handler.handle(serviceRequest, webView);
			}

			protected void finish(ServiceResponse response) {
				super.onPostExecute(response);
				// A null result from the handler sends nothing to the page.
				if (response == null) {
					return;
				}
				sendResponse(serviceRequest, response, webView);
			}

			@Override
			protected ServiceResponse doInBackground(Void... params) {
				return doWork(params);
			}

			@Override
			protected void onPostExecute(ServiceResponse result) {
				finish(result);
			}
		};
		task.execute();
	}
	protected boolean isSupported() {
		return true;
	}

}

/*
 * Publishes the device contacts as the "getAllContacts" operation of an operation service and
 * requires READ_CONTACTS and GET_ACCOUNTS. The private constructor registers the handler, which
 * reads ContactService and wraps the array under "contactsData" in an OK response, or returns
 * GENERAL_ERROR. When the contacts mock flag is on, handleRequest bypasses the base class, asks
 * the page-side mock for the data and sends the response asynchronously. The single instance is
 * created lazily by getInstance.
 */
package com.fenlenix.dynamicengine.contacts;

import android.Manifest.permission;

import com.google.common.base.Preconditions;
import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.service.OperationService;
import com.fenlenix.dynamicengine.service.ServiceRequest;
import com.fenlenix.dynamicengine.service.ServiceResponse;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.view.BridgeRequest;
import com.fenlenix.dynamicengine.view.BrowserView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsPlugin extends OperationService {

	/**
	 * Returned by getRequiredPermissions.
	 */
	private static String[] permissions = new String[] {
		permission.READ_CONTACTS, permission.GET_ACCOUNTS
	};

	private static ContactsPlugin instance;
	
	/**
	 * Created lazily on the first call; creating it is what registers the operation handler.
	 */
	public static ContactsPlugin getInstance() {
		if (instance == null) {
			instance = new ContactsPlugin();
		}
		return instance;
	}

	private ContactsPlugin() {
		operationHandlers.put("getAllContacts", new ServiceRequest.OperationHandler() {
			@Override
			public ServiceResponse handle(ServiceRequest request, BrowserView webView) {
				// ContactService must have been initialized beforehand, or getInstance throws; a
				// null result means the query yielded no cursor.
				JSONArray contactsData = ContactService.getInstance().getContacts();
				if (contactsData == null) {
					AppLogger.error("Could not retrieve the contact data.");
					return createErrorResponse(request, "GENERAL_ERROR", "Could not retrieve the contact data.");
				} else {
					JSONObject responseData = new JSONObject();
					try {
						responseData.put("contactsData", contactsData);
						return createOkResponse(request, responseData);
					} catch (JSONException e) {
						AppLogger.error("Could not build the response data", e);
						return createErrorResponse(request, "GENERAL_ERROR", "Could not build the response data: " + e.toString());
					}
				}
			}
		});
	}

	private void mockContacts(final BrowserView webView, final ServiceRequest request) {
		// The reply arrives later through the callback, so it is sent with sendResponse instead of
		// being returned.
		webView.evaluateJavascript("DENativeMockInternal.getAllContacts()", new BrowserView.JsResultCallback() {
			@Override
			public void onResult(String value) {
				try {
					// The mock's result must be JSON object text; anything else makes the parse
					// throw, and the catch sends a MOCK_ERROR response instead.
					JSONObject data = new JSONObject(value);
					ServiceResponse response = createOkResponse(request, data);
					sendResponse(request, response, webView);
				} catch (Exception e) {
					ServiceResponse response =
							createErrorResponse(request, "GENERAL_ERROR", "MOCK_ERROR: Could not retrieve the contact data from mock.");
					sendResponse(request, response, webView);
				}
			}
		});
	}

	@Override
	public void handleRequest(BridgeRequest bridgeRequest, BrowserView webView) {
		// With the flag off, the base class handles the request and the handler registered in the
		// constructor applies.
		if (!AppConfig.getInstance().getFeatureFlags().isContactsMockEnabled()) {
			super.handleRequest(bridgeRequest, webView);
			return;
		}
		Preconditions.checkNotNull(bridgeRequest, "request");
		Preconditions.checkNotNull(webView, "webView");
		// Parameter 0 carries the serialized service request; in mock mode only "getAllContacts"
		// gets an answer, and any other operation receives no response.
		ServiceRequest request = new ServiceRequest(bridgeRequest.getParam(0));
		if ("getAllContacts".equals(request.getOperation())) {
			mockContacts(webView, request);
		}
	}

	@Override
	public String[] getRequiredPermissions() {
		return permissions;
	}
	
	
}

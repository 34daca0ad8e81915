/*
 * Bridges web page requests to the geofencing client: each operation name maps to a handler that
 * checks the connection, parses region JSON and starts an asynchronous add or remove. Handlers
 * return null, and GeofenceResultCallback sends the result later. As a GeofenceListener it turns
 * enter and exit events into JavaScript calls on the current BrowserView, run on the main thread.
 */
package com.fenlenix.dynamicengine.location.geofence;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.Geofence;
import com.fenlenix.dynamicengine.bridge.AssetPaths;
import com.fenlenix.dynamicengine.service.OperationService;
import com.fenlenix.dynamicengine.service.ServiceRequest;
import com.fenlenix.dynamicengine.service.ServiceResponse;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.utils.JsonUtils;
import com.fenlenix.dynamicengine.view.BrowserView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeofencePlugin extends OperationService implements GeofenceListener {

	/**
	 * Location permission this plugin needs for geofencing.
	 */
	public static final String[] PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION"};


	private GeofencingClient client;
	
	/**
	 * Field initializers run before this body, so each handler object is already set when it is
	 * registered.
	 */
	public GeofencePlugin(GeofencingClient client) {
		this.client = client;
		operationHandlers.put("startMonitoring", startMonitoringHandler);
		operationHandlers.put("startMonitoringArray", startMonitoringArrayHandler);
		operationHandlers.put("stopMonitoring", stopMonitoringHandler);
		operationHandlers.put("stopMonitoringArray", stopMonitoringArrayHandler);
		operationHandlers.put("stopMonitoringAll", stopMonitoringAllHandler);
	}


	/**
	 * All four keys are read with mandatory getters, and the radius is truncated toward zero, so
	 * 150.9 gives 150 metres.
	 */
	private Geofence parseGeofence(JSONObject requestData) {
		
		String regionId = JsonUtils.getMandatoryString(requestData, "regionID");
		double latitude = JsonUtils.getMandatoryDouble(requestData, "latitude");
		double longitude = JsonUtils.getMandatoryDouble(requestData, "longitude");
		int radius = (int) JsonUtils.getMandatoryDouble(requestData, "radius");

		return client.createGeofence(regionId, latitude, longitude, radius);
	}

	/**
	 * Turns the status of an add or remove call into a response for the original request and sends
	 * it asynchronously.
	 */
	private class GeofenceResultCallback implements ResultCallback {

		private ServiceRequest pluginCall;
		private BrowserView webView;
		private GeofenceResultCallback(ServiceRequest pluginCall, BrowserView webView) {
			this.pluginCall = pluginCall;
			this.webView = webView;
		}

		public void handleStatus(Status status) {
			ServiceResponse response;
			// Codes 0 and -1 give an empty OK response, 1000 and 1001 give a GEOFENCE_ERROR with
			// the status message, and any other code gives a GENERIC_ERROR.
			switch (status.getStatusCode()) {
			case 0: case -1:
				response = createOkResponse(pluginCall, new JSONObject());
				break;
			case 1000:
				response = createErrorResponse(pluginCall, "GEOFENCE_ERROR", status.getStatusMessage());
				break;
			case 1001:
				response = createErrorResponse(pluginCall, "GEOFENCE_ERROR", status.getStatusMessage());
				break;
			default:
				response = createErrorResponse(pluginCall, "GENERIC_ERROR", status.getStatusMessage());
				break;
			}
			sendResponseAsync(pluginCall, response, webView);
		}

		@Override
		public void onResult(Result result) {
			// The result is cast to Status, because the client methods register this callback for
			// Status results.
			handleStatus((Status) result);

		}
	}

	private ServiceRequest.OperationHandler stopMonitoringHandler = new ServiceRequest.OperationHandler() {
		@Override
		public ServiceResponse handle(ServiceRequest pluginCall, BrowserView webView) {
			// Answers at once with an error while disconnected, because the client would otherwise
			// drop the call and never invoke the callback.
			if (!client.isConnected()) {
				return createErrorResponse(pluginCall, "GENERIC_ERROR", "The geofence service is not ready yet.");
			}

			JSONObject request = pluginCall.getRequestData();
			String regionID = JsonUtils.getMandatoryString(request, "regionID");
			ArrayList<String> data = new ArrayList<String>();
			data.add(regionID);
			client.removeGeofences(data, new GeofenceResultCallback(pluginCall, webView));

			// Null means no immediate response, and the callback answers later.
			return null;
		}
	};

	private ServiceRequest.OperationHandler stopMonitoringArrayHandler = new ServiceRequest.OperationHandler() {
		@Override
		public ServiceResponse handle(ServiceRequest pluginCall, BrowserView webView) {
			if (!client.isConnected()) {
				return createErrorResponse(pluginCall, "GENERIC_ERROR", "The geofence service is not ready yet.");
			}

			JSONObject request = pluginCall.getRequestData();
			JSONArray regionIDArray = JsonUtils.getMandatoryJSONArray(request, "regionIDArray");
			ArrayList<String> data = new ArrayList<String>();

			// Each element must be a string id, and all ids go to one remove call, so one status
			// answers the whole array.
			for (int i = 0; i < regionIDArray.length(); i++) {
				String regionID = JsonUtils.getMandatoryString(regionIDArray, i);
				data.add(regionID);
			}

			client.removeGeofences(data, new GeofenceResultCallback(pluginCall, webView));

			return null;
		}
	};

	private ServiceRequest.OperationHandler stopMonitoringAllHandler = new ServiceRequest.OperationHandler() {
		@Override
		public ServiceResponse handle(ServiceRequest pluginCall, BrowserView webView) {
			if (!client.isConnected()) {
				return createErrorResponse(pluginCall, "GENERIC_ERROR", "The geofence service is not ready yet.");
			}

			// Removes every fence registered through the manager's shared PendingIntent.
			client.removeAllGeofences(new GeofenceResultCallback(pluginCall, webView));

			return null;
		}
	};

	private ServiceRequest.OperationHandler startMonitoringHandler = new ServiceRequest.OperationHandler() {
		@Override
		public ServiceResponse handle(ServiceRequest pluginCall, BrowserView webView) {
			if (!client.isConnected()) {
				return createErrorResponse(pluginCall, "GENERIC_ERROR", "The geofence service is not ready yet.");
			}

			JSONObject request = pluginCall.getRequestData();

			List<Geofence> data = new ArrayList<Geofence>();
			// A single region is wrapped in a list because the client only adds lists.
			data.add(parseGeofence(request));

			client.addGeofences(data,  new GeofenceResultCallback(pluginCall, webView));

			return null;
		}
	};

	private ServiceRequest.OperationHandler startMonitoringArrayHandler = new ServiceRequest.OperationHandler() {
		@Override
		public ServiceResponse handle(ServiceRequest pluginCall, BrowserView webView) {
			if (!client.isConnected()) {
				return createErrorResponse(pluginCall, "GENERIC_ERROR", "The geofence service is not ready yet.");
			}

			JSONObject request = pluginCall.getRequestData();
			JSONArray regionArray = JsonUtils.getMandatoryJSONArray(request, "regionArray");
			List<Geofence> data = new ArrayList<Geofence>();

			// All regions are collected first and added in one call, which a single status
			// answers.
			for (int i = 0; i < regionArray.length(); i++) {
				JSONObject requestData = JsonUtils.getMandatoryJSONObject(regionArray, i);
				data.add(parseGeofence(requestData));
			}

			client.addGeofences(data, new GeofenceResultCallback(pluginCall, webView));

			return null;
		}
	};

	/**
	 * Inverse of GeofenceManager.parseEventType, so GeofenceNotificationEvent gives
	 * "NOTIFICATION".
	 */
	private String convertEventType(GeofenceEventType type) {
		String convertedType = "";
		switch (type) {
			case GeofenceEvent:
				convertedType = "GEOFENCE";
				break;
			case GeofenceNotificationEvent:
				convertedType = "NOTIFICATION";
				break;
		}
		AppLogger.debug("getConvertedEventType" + convertedType);
		return convertedType;
	}


	/**
	 * Listeners may be called from the service worker thread, so the script runs on the main
	 * looper, where WebView calls belong. Each fence gets its own call with quoted arguments, so
	 * region home entered through a notification runs DEGeofencingService._regionEnter("home",
	 * "NOTIFICATION").
	 */
	private void notifyWebView(final List<Geofence> geofences, final String eventType, final String jsFunction) {
		AppLogger.debug("notifyWebViewOfGeofenceEvent" + eventType);
		if (geofences == null) {
			return;
		}
		AppLogger.debug("notifyWebViewOfGeofenceEvent region in not null");

		// The web view is looked up once, before posting, and the event is dropped when it is
		// null.
		final BrowserView webView = AssetPaths.getWebView();
		if (webView == null) {
			AppLogger.error("currentWebView is null");
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (Geofence fence: geofences) {
					AppLogger.debug("Geofence" + fence.toString());
					String regionId = fence.getRequestId();
					// arguments are quoted as JavaScript string literals
					String jsToRun = jsFunction + "(" + JSONObject.quote(regionId) + ", " + JSONObject.quote(eventType) + ")";
					webView.runJavascript(jsToRun);
				}
			}
		});
	}



	@Override
	public void onRegionEnter(List<Geofence> geofences, GeofenceEventType type) {
		notifyWebView(geofences, convertEventType(type), "DEGeofencingService._regionEnter");
	}

	@Override
	public void onRegionExit(List<Geofence> geofences, GeofenceEventType type) {
		notifyWebView(geofences, convertEventType(type), "DEGeofencingService._regionExit");
	}

}

/*
 * A lazily created singleton puts one operation, "getAllCalendarData", into the inherited
 * operationHandlers map. Its handler reads "start" and "end" epoch-millisecond values from the
 * request data. It asks CalendarService for every device calendar's events between them and
 * returns the array under "calendarData" in an ok response. A parse failure, a null result or a
 * JSON build failure each gives a GENERAL_ERROR response.
 */
package com.fenlenix.dynamicengine.calendar;

import android.Manifest;
import android.os.Build;

import com.fenlenix.dynamicengine.service.OperationService;
import com.fenlenix.dynamicengine.service.ServiceRequest;
import com.fenlenix.dynamicengine.service.ServiceResponse;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.view.BrowserView;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarPlugin extends OperationService {
	
	/**
	 * All required permissions for this plugin.
	 */
	private static final String[] requiredPermissions = new String[] { Manifest.permission.READ_CALENDAR };

	/**
	 * The default instance of the calendar plugin.
	 */
	private static CalendarPlugin instance;

	/**
	 * Private constructor. Fills in the supported operations map.
	 */
	private CalendarPlugin() {
		operationHandlers.put("getAllCalendarData", new ServiceRequest.OperationHandler() {

			@Override
			public ServiceResponse handle(ServiceRequest request, BrowserView view) {
				AppLogger.debug("Get all calendar data request");
				try {
					// getLong throws JSONException when a key is missing or not numeric, and the
					// outer catch turns that into an error response.
					long startTime = request.getRequestData().getLong("start");
					long endTime = request.getRequestData().getLong("end");
					
					Date start = new Date(startTime);
					Date end = new Date(endTime);
					
					// CalendarService.getInstance throws IllegalStateException unless
					// CalendarService.initialize ran first, and that exception is not caught here.
					JSONArray calendarData = CalendarService.getInstance().getCalendarData(start, end);
					
					// Null means the calendar provider query gave no cursor. If there are no
					// calendars, the result is an empty array, which still gives an ok response.
					if (calendarData == null) {
						AppLogger.error("Could not retrieve the contact data.");
						return createErrorResponse(request, "GENERAL_ERROR", "Could not retrieve the contact data.");
					}
					
					JSONObject responseData = new JSONObject();					
					try {
						responseData.put("calendarData", calendarData);
						return createOkResponse(request, responseData);
					} catch (JSONException e) {
						AppLogger.error("Could not build the response data", e);
						return createErrorResponse(request, "GENERAL_ERROR", "Could not build the response data: " + e.toString());
					}
				}
				catch (JSONException ex)
				{
					AppLogger.error("Could not parse the request data", ex);
					return createErrorResponse(request, "GENERAL_ERROR", "Could not parse the request data: " + ex.toString());
				}
			}
		});
	}

	/**
	 * Gets the single instance of this plugin.
	 * 
	 * @return The default instance of the calendar plugin.
	 */
	public static CalendarPlugin getInstance() {
		// The first call builds the instance and registers its handler, and later calls reuse that
		// same instance.
		if (instance == null)
			instance = new CalendarPlugin();

		return instance;
	}

	/**
	 * The calendar provider requires API level 14.
	 */
	@Override
	protected boolean isSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * Returns the permissions required by this plugin.
	 */
	@Override
	public String[] getRequiredPermissions() {
		return requiredPermissions;
	}
}

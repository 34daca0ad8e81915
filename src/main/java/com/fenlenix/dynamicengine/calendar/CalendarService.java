package com.fenlenix.dynamicengine.calendar;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.google.common.base.Preconditions;
import com.fenlenix.dynamicengine.utils.AppLogger;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads device calendars and their events through the calendar content provider and returns them
 * as JSON. initialize must be called before getInstance, which fails otherwise. Reading needs
 * READ_CALENDAR, which CalendarPlugin declares.
 */
public class CalendarService {
	/**
	 * The context of this service.
	 */
	private Context context;

	/**
	 * The default instance of this class.
	 */
	private static CalendarService instance;

	/**
	 * Constructs the calendar service.
	 * 
	 * @param context
	 *            the context to use.
	 */
	private CalendarService(Context context) {
		this.context = context;
	}

	/**
	 * Gets the default instance of this service.
	 * 
	 * @return the instance.
	 */
	public static CalendarService getInstance() {
		Preconditions.checkState(instance != null, "Calendar service must be initialized first.");
		return instance;
	}

	/**
	 * Queries all the events from a specific calendar in a specified time interval.
	 * 
	 * @param calendarID
	 *            the ID of the calendar to query.
	 * @param startDate
	 *            events must start after this date.
	 * @param endDate
	 *            events must end before this date.
	 * @return the events of the calendar.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private JSONArray queryEvents(String calendarID, Date startDate, Date endDate) {
		Preconditions.checkNotNull(calendarID, "calendarID");
		Preconditions.checkNotNull(startDate, "startDate");
		Preconditions.checkNotNull(endDate, "endDate");

		String[] EVENT_PROJECTION = new String[]{Events.CALENDAR_ID, Events.TITLE, Events.DESCRIPTION, Events.DTSTART, Events.DTEND, Events.ALL_DAY, Events.EVENT_LOCATION};
		// Both bounds are exclusive, in milliseconds since the epoch. An event starting exactly at
		// startDate or ending exactly at endDate is left out, and so is any event that only
		// overlaps the range. Values are passed as selection arguments, not joined into the SQL.
		Cursor c = context.getContentResolver().query(Events.CONTENT_URI, EVENT_PROJECTION, 
				"((" + Events.CALENDAR_ID + " = ?) AND (" + Events.DTSTART + " > ?) AND (" + Events.DTEND + " < ?))", 
				new String[]{calendarID, String.valueOf(startDate.getTime()), String.valueOf(endDate.getTime())}, 
				null);

		JSONArray result = new JSONArray();
		
		if (c == null)
			return result;
		
		while (c.moveToNext()) {
			// Column indexes follow EVENT_PROJECTION; index 0, the calendar ID, is not read.
			String eventTitle = c.getString(1);
			String eventDescription = c.getString(2);
			long start = c.getLong(3);
			long end = c.getLong(4);
			// ALL_DAY is stored as an integer, and 1 means all-day.
			boolean allDay = c.getLong(5) == 1;
			String location = c.getString(6);
			JSONObject evJson = new JSONObject();
			
			try {
				evJson.put("eventTitle", eventTitle);
				evJson.put("eventDescription", eventDescription);
				evJson.put("start", start);
				evJson.put("end", end);
				evJson.put("allDay", allDay);
				evJson.put("location", location);
				result.put(evJson);
			} catch (JSONException e) {
				AppLogger.error("Error while building event data.", e);
			}
		}
		
		c.close();		
		return result;
	}
	
	/**
	 * Initializes the default instance of the service.
	 * 
	 * @param context
	 *            The context to use.
	 */
	public static void initialize(Context context) {
		// Only the first context is kept; later calls do nothing.
		if (instance == null)
			instance = new CalendarService(context);
	}

	/**
	 * Queries all the device calendars and returns a JSON representation of them.
	 * 
	 * @param startDate
	 *            The start date of the period to return events for.
	 * @param endDate
	 *            The end date of the period to return events for.
	 * @return the data for all calendars.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public JSONArray getCalendarData(Date startDate, Date endDate) {
		Preconditions.checkNotNull(startDate, "startDate");
		Preconditions.checkNotNull(endDate, "endDate");

		String[] CALENDAR_PROJECTION = new String[] { Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME };
		JSONArray result = new JSONArray();
		
		Cursor query = context.getContentResolver().query(Calendars.CONTENT_URI, CALENDAR_PROJECTION, null, null, null);
		// Returns null, not an empty array, when the provider gives no cursor. queryEvents returns
		// an empty array in the same case, and CalendarPlugin treats null as an error.
		if (query == null)
			return null;
		
		while (query.moveToNext()) {
			JSONObject calJson = new JSONObject();
			String calendarID = query.getString(0);
			String displayName = query.getString(1);
			AppLogger.debug("Calendar ID: " + calendarID + " display name: " + displayName);
			// One events query is run per calendar.
			JSONArray eventsArray = queryEvents(calendarID, startDate, endDate);
			
			try {
				calJson.put("calendarName", displayName);
				calJson.put("calendarEvents", eventsArray);
				result.put(calJson);
			} catch (JSONException e) {
				AppLogger.error("Error while creating calendar data.", e);
			}			
		}

		query.close();
		return result;
	}
}

/*
 * Checks the calendarService plugin's getAllCalendarData answer, using a DeviceProvider registered
 * for the calendar authority in place of the device's calendar. The request carries start and end
 * in milliseconds, and the answer groups each calendar's name with the events the provider
 * returned for it. The filter set on the provider stands in for applying the plugin's selection,
 * reading the calendar id, start and end from its arguments.
 */
package com.fenlenix.dynamicengine.calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.fenlenix.dynamicengine.contacts.DeviceProvider;
import com.fenlenix.testing.AppDriver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarPluginTest {

    private AppDriver app;

    /**
     * Sends the call under the given key and returns the plugin's JSON response.
     */
    private JSONObject request(String key, String requestData) {
        return app.call("calendarService", key, "getAllCalendarData", requestData);
    }

    @Test
    public void getAllCalendarDataSendsEachCalendarWithItsEventsInTheRange() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        DeviceProvider calendar = DeviceProvider.register(CalendarContract.AUTHORITY)
                .add(Calendars.CONTENT_URI.getPath(), Calendars._ID, "1", Calendars.CALENDAR_DISPLAY_NAME, "Work")
                .add(Calendars.CONTENT_URI.getPath(), Calendars._ID, "2", Calendars.CALENDAR_DISPLAY_NAME, "Home")
                .add(Events.CONTENT_URI.getPath(), Events.CALENDAR_ID, "1", Events.TITLE, "Review", Events.DESCRIPTION, "Q1",
                        Events.DTSTART, 3600000L, Events.DTEND, 7200000L, Events.ALL_DAY, 0, Events.EVENT_LOCATION, "Room 2")
                .add(Events.CONTENT_URI.getPath(), Events.CALENDAR_ID, "1", Events.TITLE, "Late", Events.DTSTART, 3600000L, Events.DTEND, 90000000L)
                .add(Events.CONTENT_URI.getPath(), Events.CALENDAR_ID, "2", Events.TITLE, "Holiday", Events.DTSTART, 1000L, Events.DTEND, 2000L, Events.ALL_DAY, 1);
        // The provider applies the query's selection: this calendar, starting after and ending before the bounds.
        calendar.filter = (row, args) -> row.get(Events.CALENDAR_ID).equals(args[0])
                && (Long) row.get(Events.DTSTART) > Long.parseLong(args[1]) && (Long) row.get(Events.DTEND) < Long.parseLong(args[2]);
        // Started after the provider is registered so the plugin finds it.
        app = new AppDriver().start();

        // With the range 0 to 86400000, Review (3600000 to 7200000) and Holiday (1000 to 2000)
        // pass the filter, while Late ends at 90000000, past the end, and is dropped.
        JSONObject response = request("k1", "{\"start\":0,\"end\":86400000}");
        assertEquals("STATUS_OK", response.getString("status"));
        // Fields a row lacks, like Holiday's description and location, are left out, and ALL_DAY 0
        // and 1 become false and true.
        assertEquals("[{\"calendarName\":\"Work\",\"calendarEvents\":[{\"eventTitle\":\"Review\",\"eventDescription\":\"Q1\",\"start\":3600000,"
                        + "\"end\":7200000,\"allDay\":false,\"location\":\"Room 2\"}]},"
                        + "{\"calendarName\":\"Home\",\"calendarEvents\":[{\"eventTitle\":\"Holiday\",\"start\":1000,\"end\":2000,\"allDay\":true}]}]",
                response.getJSONObject("responseData").getJSONArray("calendarData").toString());
    }

    @Test
    public void missingRangeOrNoCalendarProviderGiveErrors() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        app = new AppDriver().start();
        // A request without end fails with GENERAL_ERROR.
        JSONObject response = request("k2", "{\"start\":0}");
        assertEquals("STATUS_ERROR", response.getString("status"));
        assertEquals("GENERAL_ERROR", response.getJSONObject("responseData").getJSONObject("error").getString("errorCode"));

        // A well-formed range still fails here, since this test registers no calendar provider.
        response = request("k3", "{\"start\":0,\"end\":86400000}");
        assertEquals("STATUS_ERROR", response.getString("status"));
        assertEquals("Could not retrieve the contact data.", response.getJSONObject("responseData").getJSONObject("error").getString("errorMessage"));
    }
}

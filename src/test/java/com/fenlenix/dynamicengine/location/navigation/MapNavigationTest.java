/*
 * Sends each LocationService command through AppDriver and reads the ACTION_VIEW intent the
 * activity starts, checking the map URL built from the JSON. open returns null when no activity
 * was started, which is how the cases with a missing field are asserted.
 */
package com.fenlenix.dynamicengine.location.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenlenix.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The LocationService.* requests open the maps web URL with ACTION_VIEW. */
@RunWith(RobolectricTestRunner.class)
public class MapNavigationTest {
    private AppDriver app;

    private String open(String type, String json) {
        app.command("LocationService." + type, json);
        // getNextStartedActivity consumes the intent, so each open sees only the activity its own
        // command started.
        Intent intent = shadowOf(app.activity()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void eachRequestOpensTheMapQuery() {
        app = new AppDriver().start();
        // Clearing drops the activities started during launch; otherwise the first open would read
        // one of those.
        shadowOf(app.activity()).clearNextStartedActivities();

        // Spaces in addresses come out as %20, and the source address becomes saddr.
        assertEquals("http://maps.google.com/maps?daddr=Dubai%20Mall&saddr=Marina",
                open("navigateToAddress", "{\"destinationAddress\":\"Dubai Mall\",\"sourceAddress\":\"Marina\"}"));
        assertEquals("http://maps.google.com/maps?daddr=25.2,55.3&saddr=25.1,55.1",
                open("navigateToCoordinates", "{\"destinationCoordinates\":{\"latitude\":25.2,\"longitude\":55.3},"
                        + "\"sourceCoordinates\":{\"latitude\":25.1,\"longitude\":55.1}}"));
        // Without sourceCoordinates the saddr parameter is left out entirely.
        assertEquals("http://maps.google.com/maps?daddr=25.2,55.3",
                open("navigateToCoordinates", "{\"destinationCoordinates\":{\"latitude\":25.2,\"longitude\":55.3}}"));
        assertEquals("http://maps.google.com/maps?q=1%20Main%20St", open("mapAddress", "{\"address\":\"1 Main St\"}"));
        assertEquals("http://maps.google.com/maps?q=loc:45.5,9.2",
                open("mapCoordinates", "{\"coordinates\":{\"latitude\":45.5,\"longitude\":9.2}}"));
        // a required field missing: no map
        assertNull(open("navigateToAddress", "{\"sourceAddress\":\"Marina\"}"));
        // A latitude without its longitude counts as missing too.
        assertNull(open("mapCoordinates", "{\"coordinates\":{\"latitude\":45.5}}"));
    }
}

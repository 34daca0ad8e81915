/*
 * Checks that a rating status stored by an earlier run is read at start, and how the rating
 * service answers requests it cannot use. A stored OK makes canRequireFeedback false from the
 * first call. A missing requestData gets error -1, LATER resets the status to NEVER_ASKED by
 * removing the stored key, and sendFeedback without info is answered but posts no report.
 */
package com.fenlenix.dynamicengine.rating;

import static com.fenlenix.dynamicengine.rating.RatingBridgeTest.rating;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenlenix.testing.AppDriver;
import com.fenlenix.testing.RunningApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RatingStoreTest {
    @Rule
    public final RunningApp running = new RunningApp();

    @Test
    public void aStatusFromAnEarlierStartIsReadBackAndBadRequestsAreAnswered() throws Exception {
        // The status is committed before the app starts so the engine finds it at startup.
        AppDriver.context().getSharedPreferences("DERatingPreferences", Context.MODE_PRIVATE).edit().putString("ratingStatus", "OK").commit();
        AppDriver app = running.start();
        assertEquals("STATUS_OK {\"result\":false}", rating(app, "k1", "canRequireFeedback", "{}"));

        // An operation the service does not have; the last assertion shows the page never gets an
        // answer for key x.
        app.service("DERatingService", "x", "rate", "{}");
        assertEquals("STATUS_ERROR {\"error\":{\"errorCode\":\"-1\",\"errorMessage\":\"No value for requestData\"}}",
                rating(app, "k2", "updateFeedbackStatus", null));
        assertEquals("STATUS_OK {\"oldStatus\":\"OK\",\"newStatus\":\"NEVER_ASKED\"}",
                rating(app, "k3", "updateFeedbackStatus", "\"LATER\""));
        // NEVER_ASKED is kept as an absent key, not a stored string.
        assertNull(AppDriver.context().getSharedPreferences("DERatingPreferences", Context.MODE_PRIVATE).getString("ratingStatus", null));
        // Without "info" no report can be made: the page is still answered, the server asked nothing.
        assertEquals("STATUS_OK {}", rating(app, "k4", "sendFeedback", "{\"appRating\":2}"));
        // Even without a report, sendFeedback still changes the status so the page may not ask
        // again.
        assertEquals("STATUS_OK {\"result\":false}", rating(app, "k5", "canRequireFeedback", "{}"));
        assertEquals(0, running.server.requests("appRating").size());
        assertTrue(app.answers("x").isEmpty());
    }
}

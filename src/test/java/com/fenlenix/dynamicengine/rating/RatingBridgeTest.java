/*
 * Drives the rating service through the page bridge and checks three effects of each operation:
 * the page's answer, the rating status kept in shared preferences, and the report posted to the
 * test server. The single test runs as one ordered sequence because each step depends on the
 * status the previous one left. Sending feedback turns canRequireFeedback false, and
 * updateFeedbackStatus answers with the old and new status. openInStore and declineRequest each
 * post one more report. Reports are read by index, so report(n) first waits until the server holds
 * at least n+1 of them.
 */
package com.fenlenix.dynamicengine.rating;

import static com.fenlenix.testing.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.fenlenix.testing.AppDriver;
import com.fenlenix.testing.RunningApp;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RatingBridgeTest {
    /**
     * Sent as "info" with every reporting operation; all of its fields except sid reappear in the
     * report header.
     */
    static final String INFO = "{\"sid\":\"S1\",\"app\":\"A\",\"dom\":\"D\",\"user\":\"U\",\"devApiModel\":\"Pixel\"}";
    @Rule
    public final RunningApp running = new RunningApp();

    /** The page calls DERatingService (data null: no requestData); the answer as "STATUS {responseData}". */
    static String rating(AppDriver app, String key, String op, String data) {
        // text() renders the response as its status followed by the response data, which the
        // assertions compare as one string.
        return text(app.call("DERatingService", key, op, data));
    }

    /** The header of the n-th rating report the server received, once it has arrived. */
    private JSONObject report(int n) throws Exception {
        // The report can arrive after the page is answered, so this polls until the list is longer
        // than n before reading index n.
        AppDriver.waitFor(() -> running.server.requests("appRating").size() > n);
        // The posted body is JSON; the report fields sit in req.header.
        return new JSONObject(running.server.requests("appRating").get(n).body).getJSONObject("req").getJSONObject("header");
    }

    @Test
    public void ratingOperationsAnswerThePageKeepTheStatusAndReportToTheServer() throws Exception {
        AppDriver app = running.start();
        String ok = "STATUS_OK {}";
        // With no feedback recorded yet, the page may ask for a rating.
        assertEquals("STATUS_OK {\"result\":true}", rating(app, "k1", "canRequireFeedback", "{}"));
        assertEquals(ok, rating(app, "k2", "sendFeedback", "{\"appRating\":2,\"feedbackMessage\":\"slow\",\"info\":" + INFO + "}"));
        // A rating of 2 is reported as type NEGATIVE with status SENT, followed by the app
        // version, engine, asset version and the info fields.
        assertEquals("{\"appRating\":2,\"feedbackMessage\":\"slow\",\"type\":\"NEGATIVE\",\"status\":\"SENT\",\"appVer\":\"1.4.7\","
                + "\"engine\":\"android_examplebank\",\"assetVer\":\"1.7.2\",\"app\":\"A\",\"dom\":\"D\",\"user\":\"U\",\"devApiModel\":\"Pixel\"}", report(0).toString());
        // Once the status is SENT, asking again is refused.
        assertEquals("STATUS_OK {\"result\":false}", rating(app, "k3", "canRequireFeedback", "{}"));
        // requestData here is a bare JSON string, not an object.
        assertEquals("STATUS_OK {\"oldStatus\":\"SENT\",\"newStatus\":\"DECLINED\"}",
                rating(app, "k4", "updateFeedbackStatus", "\"DECLINED\""));

        assertEquals(ok, rating(app, "k5", "openInStore", "{\"info\":" + INFO + "}"));
        Intent store = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=ae.almasraf.mobileapp", store.getDataString());
        // No rating value was sent with openInStore, and the report carries -1 for it.
        assertEquals("OK POSITIVE -1", report(1).getString("status") + " " + report(1).getString("type") + " " + report(1).getString("appRating"));

        assertEquals(ok, rating(app, "k6", "declineRequest", "{\"type\":\"NEGATIVE\",\"info\":" + INFO + "}"));
        assertEquals("DECLINED NEGATIVE -1", report(2).getString("status") + " " + report(2).getString("type") + " " + report(2).getString("appRating"));
        // The latest status is written to DERatingPreferences under ratingStatus.
        assertEquals("DECLINED", AppDriver.context().getSharedPreferences("DERatingPreferences", Context.MODE_PRIVATE).getString("ratingStatus", null));
    }
}

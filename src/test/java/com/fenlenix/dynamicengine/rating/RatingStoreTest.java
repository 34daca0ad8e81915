package com.fenlenix.dynamicengine.rating;

import static com.fenlenix.dynamicengine.rating.RatingBridgeTest.INFO;
import static com.fenlenix.dynamicengine.rating.RatingBridgeTest.rating;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.fenlenix.testing.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bankserver.BankServer;

@RunWith(RobolectricTestRunner.class)
public class RatingStoreTest {
    private BankServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aStatusFromAnEarlierStartIsReadBackAndBadRequestsAreAnswered() throws Exception {
        AppDriver.context().getSharedPreferences("DERatingPreferences", Context.MODE_PRIVATE).edit().putString("ratingStatus", "OK").commit();
        server = BankServer.start(0);
        AppDriver app = new AppDriver().server(server.url()).start();
        assertEquals("\"responseData\":{\"result\":false},\"status\":\"STATUS_OK\"})", rating(app, "k1", "canRequireFeedback", "{}"));

        app.command("DERatingService", "{\"serviceName\":\"DERatingService\",\"requestKey\":\"x\",\"serviceOperation\":\"rate\",\"requestData\":{}}");
        assertEquals("\"responseData\":{\"error\":{\"errorCode\":\"-1\",\"errorMessage\":\"No value for requestData\"}},\"status\":\"STATUS_ERROR\"})",
                rating(app, "k2", "updateFeedbackStatus", null));
        assertEquals("\"responseData\":{\"oldStatus\":\"OK\",\"newStatus\":\"NEVER_ASKED\"},\"status\":\"STATUS_OK\"})",
                rating(app, "k3", "updateFeedbackStatus", "\"LATER\""));
        assertNull(AppDriver.context().getSharedPreferences("DERatingPreferences", Context.MODE_PRIVATE).getString("ratingStatus", null));
        // Without "info" no report can be made: the page is still answered, the server asked nothing.
        assertEquals("\"responseData\":{},\"status\":\"STATUS_OK\"})", rating(app, "k4", "sendFeedback", "{\"appRating\":2}"));
        assertEquals("\"responseData\":{\"result\":false},\"status\":\"STATUS_OK\"})", rating(app, "k5", "canRequireFeedback", "{}"));
        assertEquals(0, server.requests("appRating").size());
        assertNull(app.last("DEBaseService.serviceResponse({\"serviceName\":\"DERatingService\",\"serviceOperation\":\"rate\""));
    }
}

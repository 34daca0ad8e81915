/*
 * Checks the confirmSecure command. It sends the page's request to the test server, shows a
 * spinner and starts ThreeDSecurePoller for result with request code 6. The poller loads the
 * challenge HTML and polls until a final status or its deadline. Statuses queued on the server are
 * served in order: the first to the opening request, then one per poll. Tests hand the poller's
 * result back to the main activity, which answers the page through
 * DEPaymentService.paymentCompleted. Failures of the first request, such as an unparsable reply or
 * an unreachable server, are reported at once with an empty jsonResponse.
 */
package com.fenlenix.dynamicengine.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.fenlenix.dynamicengine.R;
import com.fenlenix.testing.AppDriver;
import com.fenlenix.testing.RunningApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ThreeDSecurePluginTest {

    /**
     * Served by the test server as the challenge; poll() checks it lands in the poller's web view.
     */
    private static final String HTML = "<html><body><form>Enter the code from your bank</form></body></html>";
    @Rule
    public final RunningApp running = new RunningApp();
    /**
     * Assigned inside each test, after the server's statuses are queued and before the app starts.
     */
    private AppDriver app;

    @Before
    public void serve() {
        running.server.setThreeDSecureHtml(HTML);
    }

    /** The page asks to confirm a payment; returns the poller's intent once the first reply is in. */
    private ShadowActivity.IntentForResult confirm(long pollingMillis, long timeoutMillis) throws Exception {
        // jsonRequest is JSON carried as a string; both times are in milliseconds.
        JSONObject params = new JSONObject()
                .put("jsonRequest", "{\"req\":{\"srv\":\"3dsecure\",\"op\":\"pay\",\"sid\":\"S1\"}}")
                .put("pollingTimeMillis", pollingMillis)
                .put("timeoutTimeMillis", timeoutMillis);
        app.command("confirmSecure", params.toString());
        // Picks the activity started for result with request code 6, the poller.
        return app.startedForResult(s -> s.requestCode == 6);
    }

    /** Runs the poller until it finishes and hands its result to the main activity; the page's answer. */
    private JSONObject poll(ShadowActivity.IntentForResult started) throws Exception {
        // setup() takes the poller through its lifecycle to resumed, where it shows the challenge
        // and polls.
        ThreeDSecurePoller poller = Robolectric.buildActivity(ThreeDSecurePoller.class, started.intent).setup().get();
        // The challenge is loaded as data, not from a URL.
        assertEquals(HTML, shadowOf((WebView) poller.findViewById(R.id.three_d_web_view)).getLastLoadData().data);
        // Back is consumed while polling; the helper then waits for the poller to finish on its
        // own.
        assertTrue(poller.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AppDriver.waitFor(poller::isFinishing);
        // Robolectric does not deliver activity results by itself, so the poller's code and intent
        // are passed to the main activity by hand.
        shadowOf(app.activity()).receiveResult(started.intent, shadowOf(poller).getResultCode(), shadowOf(poller).getResultIntent());
        // Lets the main looper run the result handling before the page call is read.
        AppDriver.idle();
        return app.lastArg("DEPaymentService.paymentCompleted");
    }

    private static String status(JSONObject answer) throws Exception {
        // Path of the transaction status code inside the page's answer.
        return answer.getJSONObject("jsonResponse").getJSONObject("res").getJSONObject("header").getJSONObject("body")
                .getJSONObject("transactionStatus").getString("statusCode");
    }

    @Test
    public void confirmSecureShowsTheChallengeAndPollsUntilPaid() throws Exception {
        // The first request opens the challenge; the polls then read the status.
        running.server.setThreeDSecureStatuses("RUNNING", "RUNNING", "pending", "PAYED");
        app = running.start();

        // Polls every 200 ms with a 60000 ms deadline; the spinner is already up when the poller
        // starts.
        ShadowActivity.IntentForResult started = confirm(200, 60000);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        JSONObject answer = poll(started);
        assertEquals("success", answer.getString("result"));
        assertEquals("PAYED", status(answer));
        assertEquals("", answer.getString("errorInfo"));
        assertFalse(spinner.isShowing());
        // Worked count: one opening request plus three polls answered RUNNING, pending and PAYED
        // gives 4, so a lowercase pending does not end polling.
        assertEquals(4, running.server.requests().stream().filter(r -> "3dsecure".equals(r.srv) && "pay".equals(r.op)).count());
    }

    @Test
    public void rejectedTimedOutAndUnreachablePaymentsAreReported() throws Exception {
        // The opening request reads RUNNING and the first poll reads REJECTED.
        running.server.setThreeDSecureStatuses("RUNNING", "REJECTED");
        app = running.start();
        // A rejection is a completed payment; the page reads the status.
        JSONObject answer = poll(confirm(200, 60000));
        assertEquals("success", answer.getString("result"));
        assertEquals("REJECTED", status(answer));

        // The deadline passes between two polls: the next poll's RUNNING ends it.
        running.server.setThreeDSecureStatuses("RUNNING");
        // Worked times: the deadline falls at 1000 ms and the first poll only at 2000 ms, so that
        // poll is already late.
        answer = poll(confirm(2000, 1000));
        assertEquals("failed", answer.getString("result"));
        assertEquals("The operation has timeout.", answer.getString("errorInfo"));

        // A first reply without the transaction status (the server's echo of another service) fails the payment.
        app.command("confirmSecure", new JSONObject().put("jsonRequest", "{\"req\":{\"srv\":\"cards\"}}").toString());
        // The error text of the parser follows this message, so only its start is matched.
        assertTrue(app.await("DEPaymentService.paymentCompleted({\"result\":\"failed\",\"jsonResponse\":{},"
                + "\"errorInfo\":\"Error while parsing the first response of the 3dSecure server. Error is: ") != null);

        // With the server stopped, the first request itself fails.
        running.server.stop();
        app.command("confirmSecure", new JSONObject().put("jsonRequest", "{\"req\":{\"srv\":\"3dsecure\"}}").toString());
        assertTrue(app.await("DEPaymentService.paymentCompleted({\"result\":\"failed\",\"jsonResponse\":{},"
                + "\"errorInfo\":\"Error during the first request to the 3dSecure server. Error is: ") != null);
    }
}

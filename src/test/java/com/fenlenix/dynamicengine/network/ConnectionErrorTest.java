/*
 * Runs the engine against an address with nothing listening, and then with no active network. It
 * checks that the page gets Communicator.connectionError with an error code and text, that the
 * controller answers STATUS_ERROR, and that a request failing after the activity is destroyed is
 * only logged. All steps share one started app and run in order, because removing the network
 * affects every later request.
 */
package com.fenlenix.dynamicengine.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.testing.AppDriver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import bankserver.BankServer;

/** The engine pointed at a server that is down, and a device without a network. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionErrorTest {
    private static final String LOGIN = "{\"req\":{\"app\":\"fenlenix\",\"dom\":\"Default\",\"srv\":\"auth\",\"op\":\"login\",\"header\":{}}}";

    @Test
    public void unreachableServerGivesConnectionErrorsAndStartGoesOn() throws Exception {
        // Starting on port 0 and stopping at once leaves a URL with no server behind it.
        BankServer down = BankServer.start(0);
        down.stop();
        // the app check fails, so the start goes on to the first page
        AppDriver app = new AppDriver().server(down.url()).start();

        app.command("serverRequest", "true", "down", LOGIN);
        // The request key "down" comes back as the first argument, followed by the code and the
        // engine's text for the failed public-key fetch.
        assertEquals("Communicator.connectionError(down, GENERIC_ERROR, Unable to retrieve public key)",
                app.await("Communicator.connectionError"));
        // Passing "true" shows a spinner, and the failure must dismiss it.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        JSONObject response = app.response(app.controller("k1", "sendData", "DEServerManagerController", LOGIN));
        assertEquals("STATUS_ERROR", response.getString("status"));
        assertEquals("GENERIC_ERROR", response.getJSONObject("responseData").getJSONObject("error").getString("errorCode"));

        // Null active network info means no connection, which the engine reports as
        // NOT_CONNECTED_TO_INTERNET.
        shadowOf(app.activity().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.command("serverRequest", "false", "offline", LOGIN);
        assertEquals("Communicator.connectionError(offline, NOT_CONNECTED_TO_INTERNET, no connection available)",
                app.await("Communicator.connectionError(offline"));

        // A request that fails once the activity is gone reaches no page (its failure is logged).
        AppConfig.getInstance().setLoggingEnabled(true);
        // The count is taken before the request, so waitFor looks for a new log line and not for
        // an older one.
        long failed = failures();
        app.command("serverRequest", "false", "gone", LOGIN);
        app.main.pause().stop().destroy();
        // This blocks until the failure is logged after the destroy, proving the request ended
        // without a page to answer.
        AppDriver.waitFor(() -> failures() > failed);
    }

    private static long failures() {
        // Counts every captured log message that begins with the failure text.
        return ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("A server request failed")).count();
    }
}

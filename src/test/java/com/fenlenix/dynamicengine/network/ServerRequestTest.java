/*
 * Checks the page's serverRequest command and DEServerManagerController against the BankServer
 * started by one RunningApp class rule, so all tests share that server and its growing request
 * log. json strips a call's prefix and closing parenthesis to parse its argument. ops maps the log
 * to op names, recording encrypted requests as "encrypted". The tests cover the handshake order
 * and the spinner, mock mode switched on through a private flag, the controller's dataResult
 * wrapping, and ServerResponse's success rule.
 */
package com.fenlenix.dynamicengine.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.testing.AppDriver;
import com.fenlenix.testing.RunningApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import bankserver.BankServer;

/** The page's serverRequest and DEServerManagerController on the main (end-to-end encrypted) engine. */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestTest {
    private static final String LOGIN = "{\"req\":{\"app\":\"fenlenix\",\"dom\":\"Default\",\"srv\":\"auth\",\"op\":\"login\",\"header\":{\"user\":\"u1\"}}}";

    // The engine is built once per process with the URL of the first start, so one server serves the class.
    @ClassRule
    public static final RunningApp running = new RunningApp();
    private AppDriver app;

    @Before
    public void setUp() {
        // Each test takes its driver from the shared rule, so no test restarts the engine.
        app = running.start();
    }

    private static JSONObject json(String call, String prefix) throws Exception {
        // The call itself is the assertion message, so a failure shows what actually arrived.
        assertTrue(call, call.startsWith(prefix));
        // For "Communicator.serverResponse(login, {...})" and the prefix
        // "Communicator.serverResponse(login, ", dropping the prefix and the last character leaves
        // "{...}".
        return new JSONObject(call.substring(prefix.length(), call.length() - 1));
    }

    private static List<String> ops() {
        List<String> ops = new ArrayList<>();
        for (BankServer.Received r : running.server.requests()) {
            // Encrypted requests are recorded as "encrypted" in place of their op, while handshake
            // requests keep their op name.
            ops.add(r.encrypted ? "encrypted" : r.op);
        }
        return ops;
    }

    @Test
    public void pageRequestIsSentEncryptedAfterTheHandshakeAndAnsweredDecrypted() throws Exception {
        // Counting before the request keeps the check true whatever dialogs earlier tests showed;
        // the "true" argument adds one spinner.
        int shown = ShadowDialog.getShownDialogs().size();
        app.command("serverRequest", "true", "login", LOGIN);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());

        JSONObject res = json(app.await("Communicator.serverResponse"), "Communicator.serverResponse(login, ").getJSONObject("res");
        assertEquals("bankserver", res.getJSONObject("header").getString("echo"));
        assertEquals("u1", res.getJSONObject("req").getJSONObject("header").getString("user"));
        // The echoed request carries an rid that LOGIN lacks, so the engine added it on the way
        // out.
        assertTrue(res.getJSONObject("req").has("rid"));
        assertFalse(spinner.isShowing());
        // the first encrypted request of the process came after getpubcert and getenckeys
        List<String> ops = ops();
        // The log spans the whole class, so the order is checked on first occurrences: getpubcert,
        // then getenckeys, then the first encrypted request.
        int first = ops.indexOf("encrypted");
        assertTrue(ops.toString(), ops.indexOf("getpubcert") >= 0 && ops.indexOf("getpubcert") < ops.indexOf("getenckeys")
                && ops.indexOf("getenckeys") < first);
        // The server still records the op of an encrypted request, and for the latest one that op
        // is login.
        assertEquals("login", running.server.requests().get(ops.lastIndexOf("encrypted")).op);
    }

    @Test
    public void mockModeAnswersFromThePageWithoutTheServer() throws Exception {
        // mockEnabled is a private field of FeatureFlags, set by reflection. The finally block
        // turns it off again so later tests in the shared process see real requests.
        Field mock = AppConfig.FeatureFlags.class.getDeclaredField("mockEnabled");
        mock.setAccessible(true);
        mock.set(AppConfig.getInstance().getFeatureFlags(), true);
        int received = running.server.requests().size();
        try {
            // In mock mode, a fifth argument is returned as the response itself and the spinner is
            // dismissed. With no mock data, the page is asked through mockRequest with the name,
            // the request and the key. With two extra arguments, the answer is an empty header.
            app.command("serverRequest", "true", "t4", LOGIN, "{\"res\":{\"header\":{\"mocked\":1}}}");
            assertEquals("Communicator.serverResponse(t4, {\"res\":{\"header\":{\"mocked\":1}}})", app.last("Communicator.serverResponse"));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            app.command("serverRequest", "false", "t3", LOGIN);
            assertEquals("Communicator.mockRequest(mock, " + LOGIN + ", t3)", app.last("Communicator.mockRequest"));
            app.command("serverRequest", "false", "t5", LOGIN, "a", "b");
            assertEquals("Communicator.serverResponse(t5, {\"res\":{\"header\":{}}})", app.last("Communicator.serverResponse"));
        } finally {
            mock.set(AppConfig.getInstance().getFeatureFlags(), false);
        }
        // An unchanged request count shows that none of the three mocked requests reached the
        // server.
        assertEquals(received, running.server.requests().size());
    }

    @Test
    public void serverManagerControllerSendsThePageDataAndReturnsTheReplyAsDataResult() throws Exception {
        // The answer echoes the request key and wraps the server's reply under
        // responseData.dataResult.
        JSONObject response = app.response(app.controller("k1", "sendData", "DEServerManagerController", LOGIN));
        assertEquals("STATUS_OK", response.getString("status"));
        assertEquals("k1", response.getString("requestKey"));
        JSONObject res = response.getJSONObject("responseData").getJSONObject("dataResult").getJSONObject("res");
        assertEquals("login", res.getJSONObject("header").getString("op"));
        assertEquals("u1", res.getJSONObject("req").getJSONObject("header").getString("user"));
        // The last logged request is the one this test sent, and it went out encrypted.
        BankServer.Received sent = running.server.requests().get(running.server.requests().size() - 1);
        assertTrue(sent.encrypted);
    }

    @Test
    public void aResponseIsASuccessUnlessItsHeaderCarriesAnError() {
        // Success depends only on res.header: an err field there makes it false.
        assertTrue(new ServerResponse("{\"res\":{\"header\":{\"echo\":\"bankserver\"}}}".getBytes()).isSuccess());
        assertFalse(new ServerResponse("{\"res\":{\"header\":{\"err\":\"E:SESSION_EXPIRED\"}}}".getBytes()).isSuccess());
    }
}

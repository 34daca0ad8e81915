/*
 * Checks how the encrypted client recovers when the test server forgets its conversations.
 * openConversation sets up a conversation and clears the server's log. expireConversations then
 * drops it, and ops() reads back, in order, what the server received. The class rule keeps one
 * server for the whole class, and setUp starts the app again for each test.
 */
package com.fenlenix.dynamicengine.handshake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.fenlenix.testing.AppDriver;
import com.fenlenix.testing.RunningApp;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bankserver.BankServer;

/** Renewing the encrypted conversation when the server no longer knows it. */
@RunWith(RobolectricTestRunner.class)
public class E2eClientTest {
    // The engine is built once per process with the URL of the first start, so one server serves the class.
    @ClassRule
    public static final RunningApp running = new RunningApp();
    private AppDriver app;

    @Before
    public void setUp() {
        app = running.start();
    }

    private static String request(String op, String sid) {
        // The sid field is added only when one is given, and that is what marks a request as
        // logged in.
        return "{\"req\":{\"app\":\"fenlenix\",\"dom\":\"Default\",\"srv\":\"acct\",\"op\":\"" + op + "\""
                + (sid == null ? "" : ",\"sid\":\"" + sid + "\"") + ",\"header\":{}}}";
    }

    /** Sends a request on an open conversation, then forgets what the server received. */
    private void openConversation() {
        app.command("serverRequest", "false", "open", request("open", null));
        app.await("Communicator.serverResponse(open");
        running.server.clearRequests();
    }

    private static List<String> ops() {
        List<String> ops = new ArrayList<>();
        // The server's log in arrival order; requests it could not decrypt have no op and show as
        // "E:expired".
        for (BankServer.Received r : running.server.requests()) {
            // the server cannot read a request of a conversation it does not know
            ops.add(r.encrypted ? "E:" + (r.op == null ? "expired" : r.op) : r.op);
        }
        return ops;
    }

    @Test
    public void expiredConversationIsRenewedWithNewKeysAndTheRequestResent() {
        openConversation();
        running.server.expireConversations();

        app.command("serverRequest", "false", "renew", request("balance", null));
        app.await("Communicator.serverResponse(renew");
        // A request on an expired conversation is followed by a getenckeys exchange and then by
        // the same request sent again, encrypted.
        assertEquals(Arrays.asList("E:expired", "getenckeys", "E:balance"), ops());
        // Entries 0 and 2 are the failed request and the resent one; different conversation ids
        // show that new keys were set up.
        assertNotEquals(running.server.requests().get(0).convid, running.server.requests().get(2).convid);
    }

    @Test
    public void expiredLoggedInRequestGoesToThePageAndAnUnknownKeyPairIsFetchedAgain() {
        openConversation();
        running.server.expireConversations();
        app.command("serverRequest", "false", "sid", request("balance", "s1"));
        // With a sid the client does not renew the conversation; the page gets a SESSION_EXPIRED
        // header at once, and the server sees only the one unreadable request.
        assertEquals("Communicator.serverResponse(sid, {\"res\":{\"header\":{\"err\":\"E:SESSION_EXPIRED\",\"msg\":\"Session expired\"}}})",
                app.await("Communicator.serverResponse(sid"));
        assertEquals(Arrays.asList("E:expired"), ops());

        running.server.clearRequests();
        // After the server rotates its key pair, the client asks for new keys and fetches the
        // public certificate before asking for keys again; the expected order is getenckeys,
        // getpubcert, getenckeys, then the encrypted request.
        running.server.rotateKeyPair();
        app.command("serverRequest", "false", "kp", request("balance", "s1"));
        app.await("Communicator.serverResponse(kp");
        assertEquals(Arrays.asList("getenckeys", "getpubcert", "getenckeys", "E:balance"), ops());
    }
}

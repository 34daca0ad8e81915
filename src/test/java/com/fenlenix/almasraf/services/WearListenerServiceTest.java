/*
 * Tests WearListenerService, which takes JSON messages from a wearable node and answers through
 * the Wearable MessageClient. Messages are delivered by calling onMessageReceived directly with a
 * hand-built MessageEvent. Answers are found by comparing the client's sent-message list before
 * and after each delivery. Each answer must go back to the sender's node and path and must carry
 * the request's key. One test covers user data, PIN validation and a relayed server request; the
 * other covers unknown operations and messages the service ignores.
 */
package com.fenlenix.almasraf.services;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.fenlenix.almasraf.util.storage.SessionStore;
import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.testing.AppDriver;
import com.fenlenix.testing.RunningApp;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WearListenerServiceTest {

    /** One server for the class: the service's ServerBridge is one per process and keeps its first URL. */
    @ClassRule
    public static final RunningApp running = new RunningApp();

    /**
     * Robolectric application shared by the stored session, the saved PIN and the message client.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    private WearListenerService service;

    @Before
    public void startService() {
        // Set before each create(); with one server for the class the URL is the same every time.
        AppConfig.getInstance().setServerUrl(running.server.url());
        service = Robolectric.buildService(WearListenerService.class).create().get();
    }

    private List<MessageClient.SentMessage> sent() {
        // Callers compare list sizes before and after a delivery rather than assuming the list
        // starts empty.
        return Wearable.getMessageClient(application).getSentMessages();
    }

    /** The watch node-1 sends a message on the path /almasraf. */
    private void deliver(String message) {
        // The event is built by hand with a fixed node and path, so answer() can check that the
        // reply returns to them.
        service.onMessageReceived(new MessageEvent() {
            public byte[] getData() {
                return message.getBytes(UTF_8);
            }

            public String getSourceNodeId() {
                return "node-1";
            }

            public String getPath() {
                return "/almasraf";
            }
        });
    }

    /** Delivers the message and waits for the first answer after it, sent back to the same node and path. */
    private JSONObject answer(String message) throws Exception {
        // Size before delivery is the index of this message's answer: with 2 earlier messages, the
        // answer is sent().get(2).
        int before = sent().size();
        deliver(message);
        AppDriver.waitFor(() -> sent().size() > before);
        MessageClient.SentMessage answer = sent().get(before);
        // The reply must go back to the node and path the message came from.
        assertEquals("node-1 /almasraf", answer.nodeId + " " + answer.path);
        return new JSONObject(new String(answer.data, UTF_8));
    }

    /** The watch wakes the app: no activity runs in this process, the login and PIN are those the page stored earlier. */
    @Test
    public void wearWatchReadsWhatThePageStoredChecksThePinAndSendsServerRequestsWithNoActivityStarted() throws Exception {
        SessionStore session = SessionStore.get(application);
        session.setUser("u1");
        session.setToken("t1");
        session.setSubstate("s1");
        PinValidator.savePin("1234", application);

        // userData answers with op getDeviceData, the stored session values and the echoed
        // requestKey r1.
        JSONObject user = answer("{\"op\":\"userData\",\"requestKey\":\"r1\"}");
        assertEquals("getDeviceData PIN_ENABLED u1 t1 s1 r1", user.getString("op") + " " + user.getString("pinStatus") + " "
                + user.getString("user") + " " + user.getString("token") + " " + user.getString("substate") + " " + user.getString("requestKey"));
        assertEquals("{\"pinValidationResult\":true,\"op\":\"validatePin\",\"requestKey\":\"r2\"}",
                answer("{\"op\":\"validatePin\",\"requestKey\":\"r2\",\"payload\":{\"pin\":\"1234\"}}").toString());
        // The payload's req is relayed to the test server, which tags its reply with echo
        // bankserver; exactly one list request reaches it.
        JSONObject reply = answer("{\"op\":\"serverRequest\",\"requestKey\":\"r3\",\"payload\":{\"req\":{\"srv\":\"cards\",\"op\":\"list\"}}}");
        assertEquals("serverRequest r3", reply.getString("op") + " " + reply.getString("requestKey"));
        assertEquals("bankserver", reply.getJSONObject("serverResponse").getJSONObject("res").getJSONObject("header").getString("echo"));
        assertEquals(1, running.server.requests("list").size());
    }

    @Test
    public void unknownOperationsAreAnsweredAndMessagesWithoutOpOrKeyAreNot() throws Exception {
        int before = sent().size();
        // Three messages that get no answer: one without requestKey, one without op, and one that
        // is not JSON.
        deliver("{\"op\":\"userData\"}");
        deliver("{\"requestKey\":\"r4\"}");
        deliver("userData");

        // An unknown op is answered with op nop and OPERATION_NOT_FOUND, keeping the request key.
        assertEquals("{\"op\":\"nop\",\"phoneErr\":\"OPERATION_NOT_FOUND\",\"phoneErrMsg\":\"Operation not found.\",\"requestKey\":\"r5\"}",
                answer("{\"op\":\"getCards\",\"requestKey\":\"r5\"}").toString());
        // Gives any late answer to the three ignored messages time to arrive; only the r5 answer
        // may have been added.
        Thread.sleep(300);
        assertEquals(before + 1, sent().size());
    }
}

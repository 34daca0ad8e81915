/*
 * Exercises WatchService, the phone side of the accessory-framework watch link, while no activity
 * runs. connectWatch gets a socket by requesting a service connection for a fake peer. ask then
 * pushes a text command into that socket and polls its sent queue for the JSON reply. The tests
 * cover session data and PIN status stored earlier, PIN checks with their failure count and block,
 * and a serverRequest relayed to the test server. They also cover unknown operations, a stopped
 * server, and the service stopping itself on any other manufacturer.
 */
package com.fenlenix.almasraf.services;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.fenlenix.almasraf.util.storage.SessionStore;
import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.testing.AppDriver;
import com.fenlenix.testing.RunningApp;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class WatchServiceTest {

    @Rule
    public final RunningApp running = new RunningApp();

    /**
     * Socket of the connected watch, set by connectWatch; ask needs it, so connectWatch must run
     * first in each test.
     */
    private SASocket watch;

    /** On a Samsung phone the accessory framework starts the service and a watch connects to it. */
    private void connectWatch() {
        // Set before create(), because on any other manufacturer the service stops itself during
        // create, as the last test shows.
        ShadowBuild.setManufacturer("samsung");
        WatchService service = Robolectric.buildService(WatchService.class).create().get();
        watch = service.requestServiceConnection(new SAPeerAgent());
    }

    /** The watch sends a message and waits for the phone's answer. */
    private JSONObject ask(String message) throws Exception {
        // Commands are plain text, with the operation name first and any argument appended
        // directly, as in validatePin1234 or serverRequest followed by JSON.
        watch.onReceive(104, message.getBytes(UTF_8));
        // A one-element array lets the lambda store the polled bytes; waitFor keeps polling until
        // pollSent yields a non-null message.
        byte[][] answer = new byte[1][];
        AppDriver.waitFor(() -> {
            try {
                return (answer[0] = watch.pollSent(10)) != null;
            } catch (InterruptedException e) {
                // The lambda cannot throw a checked exception, so an interruption is rethrown as
                // an AssertionError that fails the test.
                throw new AssertionError(e);
            }
        });
        return new JSONObject(new String(answer[0], UTF_8));
    }

    /** The watch wakes the app: no activity runs in this process, the login and PIN are those the page stored earlier. */
    @Test
    public void watchReadsWhatThePageStoredChecksThePinAndSendsServerRequestsWithNoActivityStarted() throws Exception {
        // Session fields and the PIN are written as the page would store them; the service must
        // read them back from storage, since no activity is started.
        SessionStore session = SessionStore.get(RuntimeEnvironment.getApplication());
        session.setUser("u1");
        session.setToken("t1");
        session.setSubstate("s1");
        PinValidator.savePin("1234", RuntimeEnvironment.getApplication());
        // Set before the watch connects, so the relayed request reaches the test server.
        AppConfig.getInstance().setServerUrl(running.server.url());
        connectWatch();

        JSONObject device = ask("getDeviceData");
        // One joined string makes a single assertion show every field at once, including the
        // flavor value the service reports.
        assertEquals("getDeviceData PIN_ENABLED u1 t1 s1 prodStore", device.getString("op") + " " + device.getString("pinStatus")
                + " " + device.getString("user") + " " + device.getString("token") + " " + device.getString("substate")
                + " " + device.getString("flavor"));
        assertEquals("{\"pinValidationResult\":true,\"op\":\"validatePin\"}", ask("validatePin1234").toString());

        // The req object goes to the server unchanged: the test server echoes it under res.req, so
        // the user header the watch set comes back, and exactly one balance request arrives.
        JSONObject reply = ask("serverRequest{\"req\":{\"srv\":\"accounts\",\"op\":\"balance\",\"header\":{\"user\":\"u1\"}}}");
        assertEquals("serverRequest", reply.getString("op"));
        JSONObject res = reply.getJSONObject("serverResponse").getJSONObject("res");
        assertEquals("bankserver balance", res.getJSONObject("header").getString("echo") + " " + res.getJSONObject("header").getString("op"));
        assertEquals("u1", res.getJSONObject("req").getJSONObject("header").getString("user"));
        assertEquals(1, running.server.requests("balance").size());
    }

    @Test
    public void pinErrorsBlockingUnknownOperationsAndAnUnreachableServer() throws Exception {
        AppConfig.getInstance().setServerUrl(running.server.url());
        // With the server stopped, relayed server requests fail while PIN checks still answer
        // locally.
        running.server.stop();
        connectWatch();

        // With no PIN ever saved, validation answers a generic error rather than false.
        assertEquals("PIN_GENERIC_ERROR", ask("validatePin1234").getString("phoneErr"));
        PinValidator.savePin("1234", RuntimeEnvironment.getApplication());
        // Wrong PINs count up: the first two answer false, the third answers PIN_ERROR_BLOCKED,
        // and after that even the right PIN is refused with the block error.
        assertEquals("{\"pinValidationResult\":false,\"op\":\"validatePin\"}", ask("validatePin0000").toString());
        assertEquals(false, ask("validatePin1111").getBoolean("pinValidationResult"));
        assertEquals("PIN_ERROR_BLOCKED", ask("validatePin2222").getString("phoneErr"));
        JSONObject blocked = ask("validatePin1234");
        assertEquals("false PIN_ERROR_BLOCKED", blocked.getBoolean("pinValidationResult") + " " + blocked.getString("phoneErr"));
        // After clearPin the status reads as disabled, which differs from the generic error given
        // before any PIN was saved.
        PinValidator.clearPin(RuntimeEnvironment.getApplication());
        assertEquals("PIN_ERROR_DISABLED", ask("validatePin1234").getString("phoneErr"));

        // An unknown operation is answered, not dropped, and its op field is replaced by the error
        // code.
        assertEquals("{\"op\":\"ERROR_UNKNOWN_OPERATION\",\"phoneErr\":\"ERROR_UNKNOWN_OPERATION\",\"phoneErrMsg\":\"Operation not recognized\"}",
                ask("getBalance").toString());
        JSONObject failed = ask("serverRequest{\"req\":{\"srv\":\"accounts\",\"op\":\"balance\"}}");
        // The relay still answers with op serverRequest, but with GENERIC_ERROR instead of a
        // serverResponse.
        assertEquals("serverRequest GENERIC_ERROR", failed.getString("op") + " " + failed.getString("phoneErr"));
    }

    @Test
    public void serviceStopsItselfOnAPhoneThatIsNotASamsung() {
        // The manufacturer is left at Robolectric's default, which is not samsung, so the service
        // stops itself during create.
        WatchService service = Robolectric.buildService(WatchService.class).create().get();

        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}

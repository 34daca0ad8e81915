package com.fenlenix.almasraf;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import bankserver.BankServer;

import com.fenlenix.testing.AppDriver;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.util.List;
import java.util.function.Predicate;

/**
 * The app started by the launcher against the local bank server (stopped after the test), and the
 * page's side of the ExternalControllerService bridge service: a request envelope goes out, the
 * DEBaseService.serviceResponse answer with the same requestKey comes back.
 */
public class RunningApp extends ExternalResource {
    private static final String RESPONSE = "DEBaseService.serviceResponse(";

    public BankServer server;
    public AppDriver app;
    private int requests;

    /** Only the bank server, for tests that start no activity. */
    public BankServer server() throws IOException {
        server = BankServer.start(0);
        return server;
    }

    public AppDriver start() throws IOException {
        return start(server());
    }

    /** Starts the app against a server that the caller stops. */
    public AppDriver start(BankServer bank) {
        app = new AppDriver().server(bank.url()).start();
        return app;
    }

    @Override
    protected void after() {
        if (server != null) {
            server.stop();
        }
    }

    /** operation is "sendData" or "presentController"; returns the request key. */
    public String send(String operation, String controllerKey, JSONObject data) {
        String requestKey = "k" + (++requests);
        try {
            JSONObject requestData = new JSONObject().put("controllerKey", controllerKey).put("data", data);
            JSONObject envelope = new JSONObject().put("serviceName", "ExternalControllerService")
                    .put("requestKey", requestKey).put("serviceOperation", operation).put("requestData", requestData);
            app.command("ExternalControllerService", envelope.toString());
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return requestKey;
    }

    /** Waits for the answer to the request with this key. */
    public JSONObject response(String requestKey) {
        JSONObject[] found = new JSONObject[1];
        AppDriver.waitFor(() -> (found[0] = find(app.calls(), requestKey)) != null);
        return found[0];
    }

    public JSONObject call(String operation, String controllerKey, JSONObject data) {
        return response(send(operation, controllerKey, data));
    }

    /** sendData with {"operation": operation, "data": data}. */
    public JSONObject sendData(String controllerKey, String operation, JSONObject data) {
        try {
            return call("sendData", controllerKey, new JSONObject().put("operation", operation).putOpt("data", data));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the main activity to start a matching intent for a result (earlier starts are skipped). */
    public Intent startedForResult(Predicate<Intent> match) {
        ShadowActivity activity = shadowOf(app.activity());
        Intent[] found = new Intent[1];
        AppDriver.waitFor(() -> {
            ShadowActivity.IntentForResult next;
            while (found[0] == null && (next = activity.getNextStartedActivityForResult()) != null) {
                found[0] = match.test(next.intent) ? next.intent : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static JSONObject find(List<String> calls, String requestKey) {
        for (String call : calls) {
            if (call.startsWith(RESPONSE)) {
                try {
                    JSONObject response = new JSONObject(call.substring(RESPONSE.length(), call.length() - 1));
                    if (requestKey.equals(response.optString("requestKey"))) {
                        return response;
                    }
                } catch (JSONException e) {
                    throw new AssertionError(call, e);
                }
            }
        }
        return null;
    }
}

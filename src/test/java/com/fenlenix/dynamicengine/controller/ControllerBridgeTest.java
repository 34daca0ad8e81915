/*
 * Drives the app's controller bridge through AppDriver and checks the status strings it answers.
 * Each test starts the app through the RunningApp rule and issues controller calls. Each call
 * returns a key, and app.response reads that call's answer. The tests cover a data request to the
 * device handler, a sharing controller whose answer waits for the chooser's activity result, and a
 * camera controller that launches only after its permission is granted. The last test calls
 * ControllerManager directly with no permission manager set.
 */
package com.fenlenix.dynamicengine.controller;

import static com.fenlenix.testing.AppDriver.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Surface;

import com.fenlenix.dynamicengine.DEMainActivity;
import com.fenlenix.dynamicengine.factory.EngineFactory;
import com.fenlenix.testing.AppDriver;
import com.fenlenix.testing.RunningApp;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;

/** ExternalControllerService (sendData, presentController) and DEDeviceServiceHandler. */
@RunWith(RobolectricTestRunner.class)
public class ControllerBridgeTest {
    @Rule
    public final RunningApp running = new RunningApp();

    /**
     * Sends a one-shot data request to the named controller and reads the answer of the returned
     * call key straight away; the null first argument leaves the choice of key to the driver.
     */
    static JSONObject sendData(AppDriver app, String key, String data) {
        return app.response(app.controller(null, "sendData", key, data));
    }

    /**
     * Same as sendData but asks the bridge to put the controller on screen; in this class it is
     * used only for calls expected to be refused.
     */
    static JSONObject present(AppDriver app, String key, String data) {
        return app.response(app.controller(null, "presentController", key, data));
    }

    @Test
    public void deviceControllerTellsTheOrientation() throws Exception {
        AppDriver app = running.start();
        JSONObject response = sendData(app, "DEDeviceServiceHandler", "{\"command\":\"getCurrentDeviceOrientation\"}");
        assertEquals("STATUS_OK", status(response));
        assertEquals("portrait", response.getJSONObject("responseData").getJSONObject("dataResult").getString("orientation"));

        // Rotating the shadow display by 90 degrees makes the same command answer landscapeLeft,
        // so the handler reads the rotation on each call.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        response = sendData(app, "DEDeviceServiceHandler", "{\"command\":\"getCurrentDeviceOrientation\"}");
        assertEquals("landscapeLeft", response.getJSONObject("responseData").getJSONObject("dataResult").getString("orientation"));

        // An unknown command on a known handler and an unknown controller name fail with different
        // status codes.
        assertEquals("INVALID_COMMAND_ERROR", status(sendData(app, "DEDeviceServiceHandler", "{\"command\":\"vibrate\"}")));
        assertEquals("CONTROLLER_NOT_FOUND", status(sendData(app, "NoSuchController", "{}")));
    }

    @Test
    public void presentedControllerAnswersWithItsActivityResult() throws Exception {
        AppDriver app = running.start();
        DEMainActivity main = app.activity();
        // Clears the activities started during launch, so the lookup below finds the chooser and
        // nothing older.
        shadowOf(main).clearNextStartedActivities();

        // The key is kept because this call answers only after the chooser's result is delivered
        // further down.
        String key = app.controller(null, "presentController", "SharingController", "{\"urlToShare\":\"http://x.example\"}");
        // The always-true predicate accepts whichever intent was started for a result.
        ShadowActivity.IntentForResult share = app.startedForResult(s -> true);
        assertEquals(Intent.ACTION_CHOOSER, share.intent.getAction());
        assertEquals("http://x.example", share.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        // Request codes for presented controllers are expected in the range 1000 to 1999.
        assertTrue(share.requestCode >= 1000 && share.requestCode < 2000);

        // Only one controller on screen at a time.
        assertEquals("CONTROLLER_ALREADY_ON_SCREEN", status(present(app, "SharingController", "{\"urlToShare\":\"y\"}")));

        // RESULT_OK with no data intent completes the share, and the controller answers with an
        // empty result object.
        shadowOf(main).receiveResult(share.intent, Activity.RESULT_OK, null);
        JSONObject response = app.response(key);
        assertEquals("STATUS_OK", status(response));
        assertEquals("{}", response.getJSONObject("responseData").getJSONObject("controllerResult").toString());

        assertEquals("CONTROLLER_NOT_FOUND", status(present(app, "NoSuchController", "{}")));
        // A registered data handler cannot be presented, and the bridge answers
        // CONTROLLER_NOT_INITIALIZED rather than CONTROLLER_NOT_FOUND.
        assertEquals("CONTROLLER_NOT_INITIALIZED", status(present(app, "DEDeviceServiceHandler", "{}")));
    }

    /** A controller the app registers, as EngineStarter registers its own, that needs the camera. */
    static final Controller SCAN = new Controller("ScanController") {
        public String[] getRequiredPermissions() { return new String[]{Manifest.permission.CAMERA}; }
        public Intent buildIntent(JSONObject data) { return new Intent("com.example.SCAN"); }
        // Returning null here still gives STATUS_OK in the permission test after a cancelled
        // result.
        public JSONObject parseResult(int resultCode, Intent data) { return null; }
        public void execute(JSONObject data, ResultCallback callback) {}
    };

    @Test
    public void controllerNeedingAPermissionStartsOnlyWhenGranted() throws Exception {
        AppDriver app = running.start();
        // Registering through EngineFactory's registry makes ScanController presentable by name.
        EngineFactory.getControllerRegistry().register(SCAN);
        DEMainActivity main = app.activity();
        shadowOf(main).clearNextStartedActivities();
        String key = null;
        // Two rounds: the first denies the camera and must answer PERMISSION_ERROR, and the second
        // grants it so the scan intent is started. Each round presents again, so after the loop
        // key holds the granted round's call.
        for (int answer : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            key = app.controller(null, "presentController", "ScanController", null);
            // answerPermissions replies to the pending request and returns the permissions that
            // were asked for, so index 0 checks that CAMERA was requested.
            assertEquals(Manifest.permission.CAMERA, app.answerPermissions(answer)[0]);
            if (answer == PackageManager.PERMISSION_DENIED) {
                assertEquals("PERMISSION_ERROR", status(app.response(key)));
            }
        }
        Intent scan = app.startedForResult(s -> true).intent;
        assertEquals("com.example.SCAN", scan.getAction());
        // A cancelled result still answers STATUS_OK.
        shadowOf(main).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("STATUS_OK", status(app.response(key)));
    }

    @Test
    public void controllerNeedingAPermissionWithoutAPermissionManagerAnswersPermissionError() {
        // Uses the manager singleton directly, without starting the app.
        ControllerManager manager = ControllerManager.getInstance();
        manager.register(SCAN);
        // With no permission manager, a controller that declares required permissions cannot be
        // shown.
        manager.setPermissionManager(null);
        String[] code = new String[1];
        // The one-element array lets the lambda record the error code; the assert follows at once,
        // so the refusal is expected synchronously.
        manager.present("ScanController", new JSONObject(), (result, errorCode, descr) -> code[0] = errorCode);
        assertEquals("PERMISSION_ERROR", code[0]);
    }
}

/*
 * Presents the sharing controller through AppDriver.controller, which returns a key that
 * app.response later uses to read the reply. The first test finds the chooser started for a
 * result, checks the wrapped text/plain send intent, then delivers a cancelled result and expects
 * success with an empty controllerResult. The second checks that a request with no URL fails, and
 * that a second share requested while the first chooser is open fails while the first still
 * succeeds.
 */
package com.fenlenix.almasraf.controllers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenlenix.testing.AppDriver;
import com.fenlenix.testing.RunningApp;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareControllerTest {

    @Rule
    public final RunningApp running = new RunningApp();

    @Test
    public void pageSharesAUrlThroughTheChooserAndGetsTheResult() throws Exception {
        AppDriver app = running.start();

        // The first argument is null and the returned key identifies this request until its result
        // arrives.
        String key = app.controller(null, "presentController", "SharingController", "{\"urlToShare\":\"https://x.example/a\"}");
        // Picks the activity started for a result whose action is the chooser, then takes its
        // intent.
        Intent chooser = app.startedForResult(s -> Intent.ACTION_CHOOSER.equals(s.intent.getAction())).intent;
        // The chooser wraps the send intent in EXTRA_INTENT; action, type and text are checked
        // together in one string.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " text/plain https://x.example/a",
                send.getAction() + " " + send.getType() + " " + send.getStringExtra(Intent.EXTRA_TEXT));

        // A cancelled chooser still ends the request with STATUS_OK.
        shadowOf(app.activity()).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        JSONObject response = app.response(key);
        assertEquals("STATUS_OK", response.getString("status"));
        assertEquals("{\"controllerResult\":{}}", response.getJSONObject("responseData").toString());
    }

    @Test
    public void noUrlOrASecondShareOnScreenIsAnError() throws Exception {
        AppDriver app = running.start();

        JSONObject noUrl = app.response(app.controller(null, "presentController", "SharingController", "{}"));
        String first = app.controller(null, "presentController", "SharingController", "{\"urlToShare\":\"a\"}");
        Intent open = app.startedForResult(s -> Intent.ACTION_CHOOSER.equals(s.intent.getAction())).intent;
        // Sent while the first chooser is still open, so it fails with
        // CONTROLLER_ALREADY_ON_SCREEN.
        JSONObject second = app.response(app.controller(null, "presentController", "SharingController", "{\"urlToShare\":\"b\"}"));
        // Delivering the result for the first chooser lets the first request finish.
        shadowOf(app.activity()).receiveResult(open, Activity.RESULT_OK, null);

        assertEquals("CONTROLLER_NOT_INITIALIZED", noUrl.getJSONObject("responseData").getJSONObject("error").getString("errorCode"));
        assertEquals("CONTROLLER_ALREADY_ON_SCREEN", second.getJSONObject("responseData").getJSONObject("error").getString("errorCode"));
        // The first request succeeds even though a second was rejected while it was open.
        assertEquals("STATUS_OK", app.response(first).getString("status"));
    }
}

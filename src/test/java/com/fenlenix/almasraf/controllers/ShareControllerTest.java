package com.fenlenix.almasraf.controllers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenlenix.almasraf.RunningApp;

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
        running.start();

        String key = running.send("presentController", "SharingController",
                new JSONObject("{\"urlToShare\":\"https://x.example/a\"}"));
        Intent chooser = running.startedForResult(intent -> Intent.ACTION_CHOOSER.equals(intent.getAction()));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " text/plain https://x.example/a",
                send.getAction() + " " + send.getType() + " " + send.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(running.app.activity()).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        JSONObject response = running.response(key);
        assertEquals("STATUS_OK", response.getString("status"));
        assertEquals("{\"controllerResult\":{}}", response.getJSONObject("responseData").toString());
    }

    @Test
    public void noUrlOrASecondShareOnScreenIsAnError() throws Exception {
        running.start();

        JSONObject noUrl = running.call("presentController", "SharingController", new JSONObject());
        String first = running.send("presentController", "SharingController", new JSONObject("{\"urlToShare\":\"a\"}"));
        Intent open = running.startedForResult(intent -> Intent.ACTION_CHOOSER.equals(intent.getAction()));
        JSONObject second = running.call("presentController", "SharingController",
                new JSONObject("{\"urlToShare\":\"b\"}"));
        shadowOf(running.app.activity()).receiveResult(open, Activity.RESULT_OK, null);

        assertEquals("CONTROLLER_NOT_INITIALIZED", noUrl.getJSONObject("responseData").getJSONObject("error").getString("errorCode"));
        assertEquals("CONTROLLER_ALREADY_ON_SCREEN", second.getJSONObject("responseData").getJSONObject("error").getString("errorCode"));
        assertEquals("STATUS_OK", running.response(first).getString("status"));
    }
}

/*
 * Checks the device feedback handler's inputFeedback command, which performs a keyboard-tap haptic
 * on the page view and plays a key-click sound, along with its error codes. The Speaker shadow
 * records sound effects so that they can be asserted. Each test starts the app and sends data
 * commands through the controller bridge under its own call key.
 */
package com.fenlenix.dynamicengine.feedback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.HapticFeedbackConstants;
import android.view.View;

import com.fenlenix.testing.AppDriver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceFeedbackServiceHandlerTest.Speaker.class)
public class DeviceFeedbackServiceHandlerTest {

    /** The device's speaker: keeps the sound effects played (ShadowAudioManager drops them). */
    @Implements(AudioManager.class)
    public static class Speaker extends ShadowAudioManager {
        /**
         * Effects in the order they were played, kept per shadowed AudioManager instance.
         */
        final List<Integer> effects = new ArrayList<>();

        @Implementation
        protected void playSoundEffect(int effectType) {
            effects.add(effectType);
        }
    }

    private AppDriver app;

    private JSONObject send(String key, String data) {
        // The first argument is the call key, so each request in these tests uses its own key.
        return app.response(app.controller(key, "sendData", "DEDeviceFeedbackServiceHandler", data));
    }

    private List<Integer> sounds() {
        // The cast holds because the Config annotation installs Speaker as the shadow of
        // AudioManager.
        return ((Speaker) Shadow.extract(app.activity().getSystemService(Context.AUDIO_SERVICE))).effects;
    }

    private int haptic() {
        View page = app.page().getView();
        // Reads the last haptic from the page fragment's view, where the handler performs it.
        return shadowOf(page).lastHapticFeedbackPerformed();
    }

    @Test
    public void inputFeedbackTapsAndClicks() throws Exception {
        app = new AppDriver().start();
        JSONObject response = send("f1", "{\"command\":\"inputFeedback\",\"options\":{\"taptic\":true,\"sound\":true}}");
        assertEquals("STATUS_OK", response.getString("status"));
        // A successful command answers an empty dataResult.
        assertEquals("{}", response.getJSONObject("responseData").getJSONObject("dataResult").toString());
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, haptic());
        assertEquals(List.of(AudioManager.FX_KEY_CLICK), sounds());
    }

    @Test
    public void feedbackDefaultsAndUnknownCommands() throws Exception {
        app = new AppDriver().start();
        // Without options: a tap only; options default to tap on, sound off.
        send("f2", "{\"command\":\"inputFeedback\"}");
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, haptic());
        send("f3", "{\"command\":\"inputFeedback\",\"options\":{}}");
        // The list is empty as a whole, since no earlier call in this test asked for a sound.
        assertEquals(List.of(), sounds());

        JSONObject error = send("f4", "{\"command\":\"vibrate\"}").getJSONObject("responseData").getJSONObject("error");
        // An unknown command gives COMMAND_NOT_AVAILABLE, while a request with no command at all
        // falls to UNKNOWN_ERROR.
        assertEquals("COMMAND_NOT_AVAILABLE", error.getString("errorCode"));
        error = send("f5", "{\"options\":{}}").getJSONObject("responseData").getJSONObject("error");
        assertEquals("UNKNOWN_ERROR", error.getString("errorCode"));
    }
}

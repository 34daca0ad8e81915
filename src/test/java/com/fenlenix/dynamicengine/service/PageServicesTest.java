/*
 * Drives the page services that act on the activity and checks their effects through Robolectric
 * shadows. They cover keyboard show and hide, a synthetic tap at the centre of given bounds,
 * hiding the splash, moving the task back and finishing it, and the debugger's reload. Sending
 * pageLoaded greets the page once with initApp and onPagePresented, and never again. An unknown
 * operation is answered OPERATION_NOT_FOUND with its request key echoed. A command carrying only a
 * service name makes no page call. Each test starts its own app through the rule.
 */
package com.fenlenix.dynamicengine.service;

import static com.fenlenix.testing.AppDriver.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.fenlenix.dynamicengine.DEMainActivity;
import com.fenlenix.dynamicengine.R;
import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.testing.AppDriver;
import com.fenlenix.testing.RunningApp;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Keyboard, touch, splash, activity and debugger services of the page. */
@RunWith(RobolectricTestRunner.class)
public class PageServicesTest {
    @Rule
    public final RunningApp running = new RunningApp();

    @Test
    public void keyboardShowsAndHides() throws Exception {
        AppDriver app = running.start();
        InputMethodManager imm = (InputMethodManager) app.activity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // These calls pass no request key; status() still reads the answer's status.
        assertEquals("STATUS_OK", status(app.call("DECommonService.keyboard", null, "show", "{}")));
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // a second show keeps it shown
        app.call("DECommonService.keyboard", null, "show", "{}");
        assertTrue(shadowOf(imm).isSoftInputVisible());
        assertEquals("STATUS_OK", status(app.call("DECommonService.keyboard", null, "hide", "{}")));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void touchTapsTheCentreOfTheGivenBounds() throws Exception {
        AppDriver app = running.start();
        List<MotionEvent> taps = new ArrayList<>();
        // Each event is copied with MotionEvent.obtain because the framework recycles the
        // dispatched one; the listener returns add's true, so it consumes the tap.
        app.page().getView().setOnTouchListener((v, e) -> taps.add(MotionEvent.obtain(e)));
        // Bounds are in density-independent units, so the tap's pixels depend on this density, 2
        // under xhdpi.
        float density = app.activity().getResources().getDisplayMetrics().density;

        assertEquals("STATUS_OK", status(app.call("DECommonService.touch", null, "touch", "{\"left\":10,\"top\":40,\"right\":30,\"bottom\":60}")));
        // One tap is a down event followed by an up event.
        assertEquals(2, taps.size());
        assertEquals(MotionEvent.ACTION_DOWN, taps.get(0).getAction());
        assertEquals(MotionEvent.ACTION_UP, taps.get(1).getAction());
        assertEquals(2f, density, 0f);
        // Worked: the centre x is (10 + 30) / 2 = 20, times density 2 gives 40 px; the centre y is
        // (40 + 60) / 2 = 50, times 2 gives 100 px.
        assertEquals(40, (int) taps.get(1).getX());
        assertEquals(100, (int) taps.get(1).getY());

        // Bounds without "bottom": nothing is tapped, the answer is still OK.
        assertEquals("STATUS_OK", status(app.call("DECommonService.touch", null, "touch", "{\"left\":10,\"top\":40,\"right\":30}")));
        // No new events were dispatched.
        assertEquals(2, taps.size());
    }

    @Test
    public void splashIsHiddenByThePageWhenTheEngineLeavesIt() throws Exception {
        // Set on the AppConfig singleton before start, so the engine leaves the splash up after
        // loading and only the page's call hides it.
        AppConfig.getInstance().setSplashHideAllowed(false);
        AppDriver app = running.start();
        DEMainActivity main = app.activity();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_activity_splash_image).getVisibility());
        assertEquals("STATUS_OK", status(app.call("DESplashService", null, "hideSplash", "{}")));
        assertEquals(View.GONE, main.findViewById(R.id.main_activity_splash_image).getVisibility());
        // Hiding the splash leaves the page flipper shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_activity_flipper).getVisibility());
    }

    @Test
    public void activityIsMinimizedThenFinished() throws Exception {
        AppDriver app = running.start();
        assertEquals("STATUS_OK", status(app.call("DEActivityCommandService", null, "minimizeActivity", "{}")));
        // Minimizing moves the task back without finishing the activity.
        assertTrue(shadowOf(app.activity()).isTaskMovedToBack());
        assertFalse(app.activity().isFinishing());
        assertEquals("STATUS_OK", status(app.call("DEActivityCommandService", null, "finishActivity", "{}")));
        assertTrue(app.activity().isFinishing());
    }

    @Test
    public void debuggerReloadsThePageAndGreetsItOnce() throws Exception {
        AppDriver app = running.start();
        assertEquals("STATUS_OK", status(app.call("DebuggerCommandHandler", null, "reload", "{}")));
        // The debugger reload reloads the current page's web view exactly once.
        assertEquals(1, shadowOf(app.webView(app.page())).getReloadInvocations());

        // The count before pageLoaded, so only calls caused by it are checked.
        int before = app.calls().size();
        app.command("pageLoaded");
        List<String> calls = app.calls();
        assertTrue(calls.get(before).startsWith("initApp("));
        assertEquals("Communicator.onPagePresented()", calls.get(before + 1));
        app.command("pageLoaded");
        // A second pageLoaded adds no calls: the greeting is sent once.
        assertEquals(before + 2, app.calls().size());
    }

    @Test
    public void unknownOperationsAndEmptyRequestsAreRefused() throws Exception {
        AppDriver app = running.start();
        JSONObject response = app.call("DESplashService", "k0", "showSplash", "{}");
        // For an error response status() gives the error code, while the status field itself is
        // STATUS_ERROR.
        assertEquals("OPERATION_NOT_FOUND", status(response));
        assertEquals("STATUS_ERROR", response.getString("status"));
        assertEquals("k0", response.getString("requestKey"));

        int before = app.calls().size();
        // A command with only the service name and no operation.
        app.command("DESplashService");
        assertEquals(before, app.calls().size());
    }
}

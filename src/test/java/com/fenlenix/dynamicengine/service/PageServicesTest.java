package com.fenlenix.dynamicengine.service;

import static com.fenlenix.dynamicengine.service.PageService.call;
import static com.fenlenix.dynamicengine.service.PageService.status;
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

import bankserver.BankServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Job 8 of issue 5: keyboard, touch, splash, activity and debugger services of the page. */
@RunWith(RobolectricTestRunner.class)
public class PageServicesTest {
    private BankServer server;

    @Before
    public void startServer() throws IOException {
        server = BankServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void keyboardShowsAndHides() throws Exception {
        AppDriver app = new AppDriver().server(server.url()).start();
        InputMethodManager imm = (InputMethodManager) app.activity().getSystemService(Context.INPUT_METHOD_SERVICE);
        assertEquals("STATUS_OK", status(call(app, "DECommonService.keyboard", "show", "{}")));
        assertTrue(shadowOf(imm).isSoftInputVisible());
        assertEquals("STATUS_OK", status(call(app, "DECommonService.keyboard", "hide", "{}")));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void touchTapsTheCentreOfTheGivenBounds() throws Exception {
        AppDriver app = new AppDriver().server(server.url()).start();
        List<MotionEvent> taps = new ArrayList<>();
        app.page().getView().setOnTouchListener((v, e) -> taps.add(MotionEvent.obtain(e)));
        float density = app.activity().getResources().getDisplayMetrics().density;

        assertEquals("STATUS_OK", status(call(app, "DECommonService.touch", "touch", "{\"left\":10,\"top\":40,\"right\":30,\"bottom\":60}")));
        assertEquals(2, taps.size());
        assertEquals(MotionEvent.ACTION_DOWN, taps.get(0).getAction());
        assertEquals(MotionEvent.ACTION_UP, taps.get(1).getAction());
        assertEquals(2f, density, 0f);
        assertEquals(40, (int) taps.get(1).getX());
        assertEquals(100, (int) taps.get(1).getY());

        // Bounds without "bottom": nothing is tapped, the answer is still OK.
        assertEquals("STATUS_OK", status(call(app, "DECommonService.touch", "touch", "{\"left\":10,\"top\":40,\"right\":30}")));
        assertEquals(2, taps.size());
    }

    @Test
    public void splashIsHiddenByThePageWhenTheEngineLeavesIt() throws Exception {
        AppConfig.getInstance().setTouchFeedback(false);
        AppDriver app = new AppDriver().server(server.url()).start();
        DEMainActivity main = app.activity();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_activity_splash_image).getVisibility());
        assertEquals("STATUS_OK", status(call(app, "DESplashService", "hideSplash", "{}")));
        assertEquals(View.GONE, main.findViewById(R.id.main_activity_splash_image).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_activity_flipper).getVisibility());
    }

    @Test
    public void activityIsMinimizedThenFinished() throws Exception {
        AppDriver app = new AppDriver().server(server.url()).start();
        assertEquals("STATUS_OK", status(call(app, "DEActivityCommandService", "minimizeActivity", "{}")));
        assertTrue(shadowOf(app.activity()).isTaskMovedToBack());
        assertFalse(app.activity().isFinishing());
        assertEquals("STATUS_OK", status(call(app, "DEActivityCommandService", "finishActivity", "{}")));
        assertTrue(app.activity().isFinishing());
    }

    @Test
    public void debuggerReloadsThePageAndGreetsItOnce() throws Exception {
        AppDriver app = new AppDriver().server(server.url()).start();
        assertEquals("STATUS_OK", status(call(app, "DebuggerCommandHandler", "reload", "{}")));
        assertEquals(1, shadowOf(app.webView(app.page())).getReloadInvocations());

        int before = app.calls().size();
        app.command("pageLoaded");
        List<String> calls = app.calls();
        assertTrue(calls.get(before).startsWith("initApp("));
        assertEquals("Communicator.onPagePresented()", calls.get(before + 1));
        app.command("pageLoaded");
        assertEquals(before + 2, app.calls().size());
    }

    @Test
    public void unknownOperationsAndEmptyRequestsAreRefused() throws Exception {
        AppDriver app = new AppDriver().server(server.url()).start();
        JSONObject response = call(app, "DESplashService", "showSplash", "{}");
        assertEquals("OPERATION_NOT_FOUND", status(response));
        assertEquals("STATUS_ERROR", response.getString("status"));
        assertEquals("k0", response.getString("requestKey"));

        int before = app.calls().size();
        app.command("DESplashService");
        assertEquals(before, app.calls().size());
    }
}

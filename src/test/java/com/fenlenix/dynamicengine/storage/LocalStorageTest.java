package com.fenlenix.dynamicengine.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ViewFlipper;

import com.fenlenix.dynamicengine.R;
import com.fenlenix.dynamicengine.view.BrowserView;
import com.fenlenix.testing.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import bankserver.BankServer;

@RunWith(RobolectricTestRunner.class)
public class LocalStorageTest {
    private BankServer server;
    private AppDriver app;

    @After
    public void stopServer() {
        server.stop();
    }

    private static SharedPreferences preferences() {
        return AppDriver.context().getSharedPreferences("DEPreferences", Context.MODE_PRIVATE);
    }

    private String last(BrowserView view) {
        List<String> calls = app.calls(view);
        return calls.get(calls.size() - 1);
    }

    /** The new page loads and the screen plays the transition to it to its end. */
    private BrowserView show(BrowserView page) {
        app.command(page, "pageLoaded");
        app.command(page, "pageReady");
        Animation in = ((ViewFlipper) app.activity().findViewById(R.id.main_activity_flipper)).getInAnimation();
        in.initialize(100, 100, 100, 100);
        Transformation t = new Transformation();
        in.getTransformation(SystemClock.uptimeMillis(), t);
        in.getTransformation(in.getStartTime() + in.computeDurationHint(), t);
        AppDriver.idle();
        return page;
    }

    @Test
    public void pageStorageIsKeptInThePreferencesAndHandedToEachNewPage() throws Exception {
        preferences().edit().putString("localStorage", "{\"lang\":\"ar\"}").commit();
        server = BankServer.start(0);
        app = new AppDriver().server(server.url()).start();
        BrowserView index = app.page();
        assertEquals("DEStorage.setLocalStorage({\"lang\":\"ar\"})", app.calls(index).get(0));

        // An answer without the storage leaves it as it was; the navigation goes on.
        app.command(index, "loadNext", "l", "page2");
        assertEquals("DEStorage.getLocalStorage()", last(index));
        app.command(index, "getLocalStorage");
        BrowserView page2 = show(app.page());
        assertEquals("DEStorage.setLocalStorage({\"lang\":\"ar\"})", app.calls(page2).get(0));

        app.command(page2, "loadNext", "l", "page3");
        assertEquals("DEStorage.getLocalStorage()", last(page2));
        app.command(page2, "getLocalStorage", "{\"lang\":\"ar\",\"cart\":\"2\"}");
        BrowserView page3 = show(app.page());
        assertTrue(page3 != page2);
        assertEquals("DEStorage.setLocalStorage({\"lang\":\"ar\",\"cart\":\"2\"})", app.calls(page3).get(0));
        assertEquals("{\"lang\":\"ar\",\"cart\":\"2\"}", preferences().getString("localStorage", null));
    }
}

/*
 * Checks that the page's local storage is kept as a JSON string under localStorage in
 * DEPreferences and handed to each new page. At start the stored value is pushed into the first
 * page with DEStorage.setLocalStorage. On loadNext the engine first asks the current page for its
 * storage, stores any answer, then shows the next page and pushes the storage into it. An answer
 * carrying no storage keeps the previous value.
 */
package com.fenlenix.dynamicengine.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlenix.dynamicengine.view.BrowserView;
import com.fenlenix.testing.AppDriver;
import com.fenlenix.testing.RunningApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalStorageTest {
    @Rule
    public final RunningApp running = new RunningApp();

    private static SharedPreferences preferences() {
        return AppDriver.context().getSharedPreferences("DEPreferences", Context.MODE_PRIVATE);
    }

    @Test
    public void pageStorageIsKeptInThePreferencesAndHandedToEachNewPage() throws Exception {
        // Committed before start so the stored storage is read when the app comes up.
        preferences().edit().putString("localStorage", "{\"lang\":\"ar\"}").commit();
        AppDriver app = running.start();
        BrowserView index = app.page();
        // Pushing the storage is the first call the new page receives.
        assertEquals("DEStorage.setLocalStorage({\"lang\":\"ar\"})", app.calls(index).get(0));

        // An answer without the storage leaves it as it was; the navigation goes on.
        app.command(index, "loadNext", "l", "page2");
        assertEquals("DEStorage.getLocalStorage()", app.last(index));
        // Answered with no storage argument.
        app.command(index, "getLocalStorage");
        // The navigation completes once the storage question is answered, and the old value still
        // reaches page2.
        BrowserView page2 = app.show(app.page());
        assertEquals("DEStorage.setLocalStorage({\"lang\":\"ar\"})", app.calls(page2).get(0));

        app.command(page2, "loadNext", "l", "page3");
        assertEquals("DEStorage.getLocalStorage()", app.last(page2));
        app.command(page2, "getLocalStorage", "{\"lang\":\"ar\",\"cart\":\"2\"}");
        BrowserView page3 = app.show(app.page());
        // Each navigation creates a new page view.
        assertTrue(page3 != page2);
        assertEquals("DEStorage.setLocalStorage({\"lang\":\"ar\",\"cart\":\"2\"})", app.calls(page3).get(0));
        // The answered storage replaces the stored value.
        assertEquals("{\"lang\":\"ar\",\"cart\":\"2\"}", preferences().getString("localStorage", null));
    }
}

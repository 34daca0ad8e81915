/*
 * Each test starts the app through the rule, sends page commands with app.command, and checks the
 * page's last matching call or Robolectric's dialog and log records. Calls with a wrong argument
 * count are checked to change nothing. The PlacedWebView shadow keeps the frames that parents give
 * web views, which lets the drawer tests tell open from closed. slide advances the drawer's
 * animation step by step, since nothing draws frames here.
 */
package com.fenlenix.dynamicengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;

import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.view.BrowserView;
import com.fenlenix.testing.AppDriver;
import com.fenlenix.testing.RecordingWebView;
import com.fenlenix.testing.RunningApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.TimeUnit;

/** Preferences, log, spinner, card scan and the side menus. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageBridgeTest.PlacedWebView.class)
public class PageBridgeTest {
    @Rule
    public final RunningApp running = new RunningApp();

    /** Robolectric's WebView ignores the frame its parent gives it; a device's keeps it, so a drawer can slide it in. */
    @Implements(WebView.class)
    public static class PlacedWebView extends RecordingWebView {
        /**
         * The real WebView, needed to call View's own setFrame on it.
         */
        @RealObject private WebView real;

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // Calls View.setFrame directly, skipping the WebView shadow, so the view's bounds
            // follow the layout.
            return Shadow.directlyOn(real, View.class, "setFrame", ClassParameter.from(int.class, left),
                    ClassParameter.from(int.class, top), ClassParameter.from(int.class, right), ClassParameter.from(int.class, bottom));
        }
    }

    @Test
    public void preferencesAreKeptPlainOrEncryptedWithAPassword() {
        AppDriver app = running.start();
        // Two arguments store a plain value; getPreference answers through sendPreferenceValue.
        app.command("setPreference", "greeting", "hello");
        app.command("getPreference", "greeting");
        assertEquals("Communicator.sendPreferenceValue(greeting, hello)", app.last("Communicator.sendPreferenceValue"));

        // A third argument is a password; the stored text is then encrypted, holding a | separator
        // and not the plain value, and reading without the password returns that text.
        app.command("setPreference", "pin", "1234", "secret");
        app.command("getPreference", "pin");
        String stored = app.last("Communicator.sendPreferenceValue");
        assertTrue(stored, stored.startsWith("Communicator.sendPreferenceValue(pin, ") && stored.contains("|") && !stored.contains("1234"));
        // With the same password the value reads back as 1234.
        app.command("getPreference", "pin", "secret");
        assertEquals("Communicator.sendPreferenceValue(pin, 1234)", app.last("Communicator.sendPreferenceValue"));

        // Calls with the wrong parameter count change nothing; a removed key reads as "".
        app.command("setPreference", "greeting");
        app.command("removePreference", "greeting", "x");
        app.command("getPreference", "greeting");
        assertEquals("Communicator.sendPreferenceValue(greeting, hello)", app.last("Communicator.sendPreferenceValue"));
        app.command("removePreference", "greeting");
        app.command("getPreference", "greeting");
        assertEquals("Communicator.sendPreferenceValue(greeting, )", app.last("Communicator.sendPreferenceValue"));
    }

    @Test
    public void logSpinnerAndCardScan() {
        // Enabled globally before the app starts, so log commands reach ShadowLog.
        AppConfig.getInstance().setLoggingEnabled(true);
        AppDriver app = running.start();
        app.command("log", "hello from page");
        // Two arguments are rejected with a wrong-count log message instead of being logged.
        app.command("log", "a", "b");
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("Log from JS:\nhello from page")));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("Wrong number of parameters for the LOG Request.")));

        app.command("showSpinner");
        // The spinner is the latest dialog; hideSpinner must dismiss that same instance.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        app.command("hideSpinner");
        assertFalse(spinner.isShowing());

        // Scanning is not available here, yet the page still gets a completion with result
        // not_available and an empty card number.
        app.command("scanCreditCard");
        assertEquals("Communicator.onCreditCardScanCompleted({\"result\":\"not_available\", \"card_no\":\"\"})", app.last("Communicator.onCreditCard"));
    }

    /** The display's frames while the drawer slides. */
    static void slide(DrawerLayout drawer) {
        // Forty steps of 20 ms give 800 ms of looper time; computeScroll after each step moves the
        // drawer.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        // One more idle runs work posted by the last step.
        AppDriver.idle();
    }

    @Test
    public void sideMenuOpensAndClosesAndTellsThePage() {
        // A left menu URL set before start makes the app create a menu BrowserView.
        AppConfig.getInstance().setLeftMenuUrl("leftmenu");
        // AppDriver.views holds every BrowserView created; the first one added after this size is
        // the menu, made before the index page.
        int first = AppDriver.views.size();
        AppDriver app = running.start();
        BrowserView menu = AppDriver.views.get(first);
        BrowserView index = app.page();
        // The menu page reports loaded and ready like any page.
        app.command(menu, "pageLoaded");
        app.command(menu, "pageReady");
        DrawerLayout drawer = app.activity().findViewById(R.id.drawer);

        app.command(index, "showMenu", "left");
        // Opening the menu first asks the menu page to refresh, then the drawer slides.
        assertEquals("Communicator.refreshPage()", app.last(menu));
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(menu.getView()));
        assertEquals("Communicator.onMenuOpened(left)", app.last("Communicator.onMenu"));

        // The menu page has the app's bridge too.
        app.command(menu, "hideMenu");
        // Closing through the menu page slides the drawer shut and tells the page onMenuClosed.
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(menu.getView()));
        assertEquals("Communicator.onMenuClosed(left)", app.last("Communicator.onMenu"));

        // No right menu was given, and "top" is no side.
        assertThrows(IllegalArgumentException.class, () -> app.command(index, "showMenu", "right"));
        assertThrows(IllegalArgumentException.class, () -> app.command(index, "showMenu", "top"));
    }
}

package com.fenlenix.dynamicengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ViewFlipper;

import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.view.BrowserView;
import com.fenlenix.testing.AppDriver;
import com.fenlenix.testing.RunningApp;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Forward and back navigation between pages, and their transitions. */
@RunWith(RobolectricTestRunner.class)
public class PageNavigationTest {
    /** One server for the class: the engine keeps the gateway of its first start for the whole process. */
    @ClassRule
    public static final RunningApp running = new RunningApp();

    /** The page asks for navigation, answers the storage request, and the new page loads and is shown. */
    static BrowserView navigate(AppDriver app, String type, String... params) {
        return navigate(app, app.page(), type, params);
    }

    static BrowserView navigate(AppDriver app, BrowserView from, String type, String... params) {
        app.command(from, type, params);
        app.command(from, "getLocalStorage", "{\"k\":\"" + params[params.length - 1] + "\"}");
        return app.page();
    }

    @Test
    public void loadNextHandsTheStorageToTheNewPageThenPopulatesAPageFromAStoredResponse() {
        AppDriver app = running.start();
        BrowserView index = app.page();

        app.command("loadNext", "label1", "page2");
        assertEquals("DEStorage.getLocalStorage()", app.last(index));
        app.command(index, "getLocalStorage", "{\"k\":\"v\"}");
        BrowserView page2 = app.page();
        assertTrue(shadowOf(app.webView(page2)).getLastLoadedUrl().endsWith("/files/DEAssets/page2.html"));
        app.command(page2, "pageLoaded");
        assertEquals("DEStorage.setLocalStorage({\"k\":\"v\"})", app.calls(page2).get(0));
        assertTrue(app.calls(page2).get(1).startsWith("initApp("));
        app.command(page2, "pageReady");
        assertFalse(app.calls(page2).contains("Communicator.onPagePresented()"));
        app.playTransition();
        assertEquals("Communicator.onPagePresented()", app.last(page2));
        assertEquals("page2", page2.getCurrentPage());

        // The server's answer to a request is kept under its token; a loadNext with that label populates the page.
        app.command(page2, "serverRequest", "false", "balance", "{\"req\":{\"srv\":\"accounts\",\"op\":\"balance\",\"header\":{}}}");
        String answer = app.await("Communicator.serverResponse(balance, ");
        String text = answer.substring("Communicator.serverResponse(balance, ".length(), answer.length() - 1);
        assertTrue(text, text.contains("\"echo\":\"bankserver\""));
        BrowserView page3 = navigate(app, "loadNext", "balance", "page3");
        app.command(page3, "pageLoaded");
        app.command(page3, "pageReady");
        assertEquals("Communicator.populatePage(" + text + ")", app.last(page3));
        app.command(page3, "pagePopulated", "dissolve");
        app.playTransition();
        assertEquals("Communicator.onPagePresented()", app.last(page3));
    }

    @Test
    public void loadPreviousGoesBackOnePageOrToANamedPage() {
        AppDriver app = running.start();
        BrowserView index = app.page();
        app.show(navigate(app, "loadNext", "l", "page2"), "");
        BrowserView page2 = app.page();

        app.command(page2, "loadPrevious", "slideWE");
        app.command(page2, "getLocalStorage", "{\"back\":1}");
        List<String> calls = app.calls(index);
        assertEquals("DEStorage.setLocalStorage({\"back\":1})", calls.get(calls.size() - 2));
        assertEquals("Communicator.refreshPage()", calls.get(calls.size() - 1));
        app.playTransition();
        assertEquals("Communicator.onPagePresented()", app.last(index));

        // index -> page2 -> page3 -> page4, then straight back to page2 by name.
        page2 = app.show(navigate(app, "loadNext", "l", "page2"), "");
        app.show(navigate(app, "loadNext", "l", "page3"), "");
        BrowserView page4 = app.show(navigate(app, "loadNext", "l", "page4"), "");
        app.command(page4, "loadPrevious", "slideWE", "page2");
        app.command(page4, "getLocalStorage", "{}");
        assertEquals("Communicator.refreshPage()", app.last(page2));
        app.playTransition();
        assertEquals("Communicator.onPagePresented()", app.last(page2));
        assertEquals(page2.getView(), ((ViewFlipper) app.activity().findViewById(R.id.main_activity_flipper)).getCurrentView());

        // A name not on the stack goes back to the root page.
        app.command(page2, "loadPrevious", "slideWE", "nowhere");
        app.command(page2, "getLocalStorage", "{}");
        assertEquals("Communicator.refreshPage()", app.last(index));
    }

    @Test
    public void navigationRequestsThatCannotBeServedAreDropped() {
        AppDriver app = running.start();
        BrowserView index = app.page();
        int before = app.calls(index).size();

        // Wrong parameter counts ask nothing of the page.
        app.command(index, "loadNext", "page2");
        app.command(index, "loadPrevious");
        // A fallback equal to the current page is dropped.
        app.command(index, "loadPrevious", "slideWE", "INDEX");
        assertEquals(before, app.calls(index).size());

        // Back from the root page: the storage round trip happens, no page is shown.
        app.command(index, "loadPrevious", "slideWE");
        app.command(index, "getLocalStorage", "{}");
        assertEquals(before + 1, app.calls(index).size());
        assertEquals(1, ((ViewFlipper) app.activity().findViewById(R.id.main_activity_flipper)).getChildCount());

        // While page2 is loading, a second forward navigation is refused: its view never loads a page.
        BrowserView page2 = navigate(app, index, "loadNext", "l", "page2");
        BrowserView refused = navigate(app, index, "loadNext", "l", "page3");
        assertNull(shadowOf(app.webView(refused)).getLastLoadedUrl());
        app.show(page2, "");
        assertEquals("Communicator.onPagePresented()", app.last(page2));
    }

    @Test
    public void pageOnAnOutsideAddressCanStillGoBack() {
        AppDriver app = running.start();
        app.webView(app.page()).loadUrl("https://www.example.com/help");
        app.command("loadPrevious", "slideWE", "index");
        assertEquals("DEStorage.getLocalStorage()", app.last(app.page()));
    }

    @Test
    public void pageReadyParameterNamesTheTransition() {
        AppDriver app = running.start();
        float[] first;

        app.command(navigate(app, "loadNext", "l", "page2"), "pageReady", "slideWE");
        first = app.playTransition();
        assertEquals(-100f, first[0], 0.01f);

        app.command(navigate(app, "loadNext", "l", "page3"), "pageReady", "dissolve");
        first = app.playTransition();
        assertEquals(0f, first[0], 0.01f);
        assertEquals(0f, first[1], 0.01f);

        // An unknown or empty transition takes the configured default, slideEW.
        app.command(navigate(app, "loadNext", "l", "page4"), "pageReady", "spin");
        first = app.playTransition();
        assertEquals(100f, first[0], 0.01f);
        assertEquals("Communicator.onPagePresented()", app.last(app.page()));

        // isAnimationDisabled switches the animations off: the page is presented at once.
        AppConfig.getInstance().setAnimationDisabled(true);
        BrowserView page5 = navigate(app, "loadNext", "l", "page5");
        app.command(page5, "pageReady", "slideWE");
        assertNull(((ViewFlipper) app.activity().findViewById(R.id.main_activity_flipper)).getInAnimation());
        assertEquals("Communicator.onPagePresented()", app.last(page5));
    }
}

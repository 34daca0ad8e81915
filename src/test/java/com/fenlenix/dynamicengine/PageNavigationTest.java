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

import bankserver.BankServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

/** Jobs 1, 2 and 7 of issue 5: forward and back navigation between pages, and their transitions. */
@RunWith(RobolectricTestRunner.class)
public class PageNavigationTest {
    /** One server for the class: the engine keeps the gateway of its first start for the whole process. */
    private static BankServer server;

    @Before
    public void startServer() throws IOException {
        if (server == null) {
            server = BankServer.start(0);
        }
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** The page asks for navigation, answers the storage request, and the new page loads and is shown. */
    static BrowserView navigate(AppDriver app, String type, String... params) {
        return navigate(app, app.page(), type, params);
    }

    static BrowserView navigate(AppDriver app, BrowserView from, String type, String... params) {
        app.command(from, type, params);
        app.command(from, "getLocalStorage", "{\"k\":\"" + params[params.length - 1] + "\"}");
        return app.page();
    }

    static BrowserView show(AppDriver app, BrowserView page, String title) {
        app.command(page, "pageLoaded");
        app.command(page, "pageReady", title);
        Device.playTransition(app.activity());
        return page;
    }

    static String last(AppDriver app, BrowserView view) {
        List<String> calls = app.calls(view);
        return calls.get(calls.size() - 1);
    }

    @Test
    public void loadNextHandsTheStorageToTheNewPageThenPopulatesAPageFromAStoredResponse() {
        AppDriver app = new AppDriver().server(server.url()).start();
        BrowserView index = app.page();

        app.command("loadNext", "label1", "page2");
        assertEquals("DEStorage.getLocalStorage()", last(app, index));
        app.command(index, "getLocalStorage", "{\"k\":\"v\"}");
        BrowserView page2 = app.page();
        assertTrue(shadowOf(app.webView(page2)).getLastLoadedUrl().endsWith("/files/DEAssets/page2.html"));
        app.command(page2, "pageLoaded");
        assertEquals("DEStorage.setLocalStorage({\"k\":\"v\"})", app.calls(page2).get(0));
        assertTrue(app.calls(page2).get(1).startsWith("initApp("));
        app.command(page2, "pageReady");
        assertFalse(app.calls(page2).contains("Communicator.onPagePresented()"));
        Device.playTransition(app.activity());
        assertEquals("Communicator.onPagePresented()", last(app, page2));
        assertEquals("page2", page2.getCurrentPage());

        // The server's answer to a request is kept under its token; a loadNext with that label populates the page.
        app.command(page2, "serverRequest", "false", "balance", "{\"req\":{\"srv\":\"accounts\",\"op\":\"balance\",\"header\":{}}}");
        String answer = app.await("Communicator.serverResponse(balance, ");
        String text = answer.substring("Communicator.serverResponse(balance, ".length(), answer.length() - 1);
        assertTrue(text, text.contains("\"echo\":\"bankserver\""));
        BrowserView page3 = navigate(app, "loadNext", "balance", "page3");
        app.command(page3, "pageLoaded");
        app.command(page3, "pageReady");
        assertEquals("Communicator.populatePage(" + text + ")", last(app, page3));
        app.command(page3, "pagePopulated", "dissolve");
        Device.playTransition(app.activity());
        assertEquals("Communicator.onPagePresented()", last(app, page3));
    }

    @Test
    public void loadPreviousGoesBackOnePageOrToANamedPage() {
        AppDriver app = new AppDriver().server(server.url()).start();
        BrowserView index = app.page();
        show(app, navigate(app, "loadNext", "l", "page2"), "");
        BrowserView page2 = app.page();

        app.command(page2, "loadPrevious", "slideWE");
        app.command(page2, "getLocalStorage", "{\"back\":1}");
        List<String> calls = app.calls(index);
        assertEquals("DEStorage.setLocalStorage({\"back\":1})", calls.get(calls.size() - 2));
        assertEquals("Communicator.refreshPage()", calls.get(calls.size() - 1));
        Device.playTransition(app.activity());
        assertEquals("Communicator.onPagePresented()", last(app, index));

        // index -> page2 -> page3 -> page4, then straight back to page2 by name.
        page2 = show(app, navigate(app, "loadNext", "l", "page2"), "");
        show(app, navigate(app, "loadNext", "l", "page3"), "");
        BrowserView page4 = show(app, navigate(app, "loadNext", "l", "page4"), "");
        app.command(page4, "loadPrevious", "slideWE", "page2");
        app.command(page4, "getLocalStorage", "{}");
        assertEquals("Communicator.refreshPage()", last(app, page2));
        Device.playTransition(app.activity());
        assertEquals("Communicator.onPagePresented()", last(app, page2));
        assertEquals(page2.getView(), ((ViewFlipper) app.activity().findViewById(R.id.main_activity_flipper)).getCurrentView());

        // A name not on the stack goes back to the root page.
        app.command(page2, "loadPrevious", "slideWE", "nowhere");
        app.command(page2, "getLocalStorage", "{}");
        assertEquals("Communicator.refreshPage()", last(app, index));
    }

    @Test
    public void navigationRequestsThatCannotBeServedAreDropped() {
        AppDriver app = new AppDriver().server(server.url()).start();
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
        show(app, page2, "");
        assertEquals("Communicator.onPagePresented()", last(app, page2));
    }

    @Test
    public void pageReadyTitleNamesTheTransition() {
        AppDriver app = new AppDriver().server(server.url()).start();
        float[] first;

        app.command(navigate(app, "loadNext", "l", "page2"), "pageReady", "slideWE");
        first = Device.playTransition(app.activity());
        assertEquals(-100f, first[0], 0.01f);

        app.command(navigate(app, "loadNext", "l", "page3"), "pageReady", "dissolve");
        first = Device.playTransition(app.activity());
        assertEquals(0f, first[0], 0.01f);
        assertEquals(0f, first[1], 0.01f);

        // An unknown or empty title takes the configured default, slideEW.
        app.command(navigate(app, "loadNext", "l", "page4"), "pageReady", "spin");
        first = Device.playTransition(app.activity());
        assertEquals(100f, first[0], 0.01f);
        assertEquals("Communicator.onPagePresented()", last(app, app.page()));

        // isSoundEnabled switches the animations off: the page is presented at once.
        AppConfig.getInstance().setSoundEnabled(true);
        BrowserView page5 = navigate(app, "loadNext", "l", "page5");
        app.command(page5, "pageReady", "slideWE");
        assertNull(((ViewFlipper) app.activity().findViewById(R.id.main_activity_flipper)).getInAnimation());
        assertEquals("Communicator.onPagePresented()", last(app, page5));
    }
}

package com.fenlenix.dynamicengine.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenlenix.dynamicengine.DEMainActivity;
import com.fenlenix.testing.AppDriver;
import com.fenlenix.testing.RunningApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Links in a page (phone, web, mail, deep link). */
@RunWith(RobolectricTestRunner.class)
public class PageWebViewClientTest {
    @Rule
    public final RunningApp running = new RunningApp();

    /** Activities started since the last call, as "action data", the permission dialog left out. */
    static List<String> started(Activity activity) {
        List<String> out = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so the loop empties the queue.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Permission dialogs are started activities too, and they are skipped so that only a
            // link's own effect remains.
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) {
                out.add(i.getAction() + " " + i.getDataString());
            }
        }
        return out;
    }

    @Test
    public void linksCallMailOpenOrNavigate() {
        // This is set before the app starts, so the device reports that it can place calls when a
        // tel: link is handled.
        shadowOf(AppDriver.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        AppDriver app = running.start();
        DEMainActivity main = app.activity();
        BrowserView index = app.page();
        WebView web = app.webView(index);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Activities started during launch are dropped, so started() later sees only what the
        // links start.
        shadowOf(main).clearNextStartedActivities();

        // tel: asks for CALL_PHONE; a denial places no call, a grant does.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:+100200300"));
        // The first tel: link asks only for CALL_PHONE and is denied.
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, app.answerPermissions(PackageManager.PERMISSION_DENIED));
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:+100200300"));
        app.answerPermissions(PackageManager.PERMISSION_GRANTED);
        // Only one call appears, so the denied attempt started nothing and the granted one did.
        assertEquals(Collections.singletonList(Intent.ACTION_CALL + " tel:+100200300"), started(main));

        // Whitelisted web addresses open in the browser; others open nowhere.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://www.examplebank.example/offers"));
        // Both links return true, but only the whitelisted address starts a VIEW, so this one
        // opens nowhere.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/"));
        assertEquals(Collections.singletonList(Intent.ACTION_VIEW + " http://www.examplebank.example/offers"), started(main));

        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@examplebank.example?subject=Card&body=Blocked"));
        // The mailto address goes into the EXTRA_EMAIL array, subject into EXTRA_SUBJECT and body
        // into EXTRA_TEXT.
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"help@examplebank.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Card", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Blocked", mail.getStringExtra(Intent.EXTRA_TEXT));

        // A deep link navigates like loadNext, then hands its query to the new page.
        assertTrue(client.shouldOverrideUrlLoading(web, "delink://offers?id=5&kind=card%20loan"));
        // Navigation first asks the current page for its local storage, and the "{}" answer below
        // lets offers.html be created.
        assertEquals("DEStorage.getLocalStorage()", app.last("DEStorage"));
        app.command(index, "getLocalStorage", "{}");
        BrowserView offers = app.page();
        assertTrue(shadowOf(app.webView(offers)).getLastLoadedUrl().endsWith("/DEAssets/offers.html"));
        app.show(offers);
        // The query id=5&kind=card%20loan reaches the new page decoded as JSON strings, with %20
        // turned into a space.
        assertEquals("Communicator.onData({\"id\":\"5\",\"kind\":\"card loan\"})", app.last("Communicator.onData"));

        // Left and started again, the app takes the deep link on its new screen.
        app.main.pause().stop().destroy();
        // After a full destroy, a fresh launch handles the deep link again, starting once more
        // with the storage request.
        app = running.start();
        web = app.webView(app.page());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "delink://offers"));
        assertEquals("DEStorage.getLocalStorage()", app.last("DEStorage"));
    }
}

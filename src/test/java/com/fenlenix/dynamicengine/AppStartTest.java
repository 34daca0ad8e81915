/*
 * Covers the start path from the splash screen to the first page on Robolectric. The splash runs
 * an app check against the test server, but first refuses rooted devices unless they are allowed.
 * It also stops with a dialog when a proxy is set and holds back while the user is away. Then
 * DEMainActivity loads the bundled index page and answers its first bridge calls. Further tests
 * follow a push payload from the launch intent to the page exactly once, and check that activity
 * lifecycle events reach both the configured listener and the page.
 */
package com.fenlenix.dynamicengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.testing.AppDriver;
import com.fenlenix.testing.RunningApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * A new rule per test, so a test that stops the server leaves the others unaffected.
     */
    @Rule
    public final RunningApp running = new RunningApp();
    /**
     * Built directly so each test can point it at a server with server() before choosing how to
     * launch.
     */
    private final AppDriver app = new AppDriver();

    @Test
    public void launcherOpensTheFirstPageAndAnswersItsBridgeCalls() {
        // start() runs the splash and main activity, which sends exactly one appcheck request.
        app.server(running.server.url()).start();

        assertEquals(1, running.server.requests("appcheck").size());
        String url = shadowOf(app.webView(app.page())).getLastLoadedUrl();
        // The index page is loaded from a file under the app's files directory, and the next line
        // checks that the file exists on disk.
        assertTrue(url, url.startsWith("file:///") && url.endsWith("/files/DEAssets/index.html"));
        assertTrue(new java.io.File(url.substring("file://".length())).isFile());
        List<String> calls = app.calls();
        // Bridge calls arrive in order: initApp with device info that reports not rooted, the
        // model, app started, then page presented.
        assertTrue(calls.get(0), calls.get(0).startsWith("initApp(, {\"isRooted\":false"));
        assertEquals("Communicator.setModel(GOOGLE|robolectric|15)", calls.get(1));
        assertEquals("Communicator.appStarted()", calls.get(2));
        assertEquals("Communicator.onPagePresented()", calls.get(3));
        DEMainActivity main = app.activity();
        // Once the page is up, the splash image is hidden and the page flipper is shown.
        assertEquals(View.GONE, main.findViewById(R.id.main_activity_splash_image).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_activity_flipper).getVisibility());
        // the app layer's video splash, shown once over the page
        ViewGroup container = main.findViewById(R.id.main_activity_splash_screen_container);
        assertEquals(1, container.getChildCount());
        // EngineStarter's lifecycle listener arms a new one at every activity start
        app.main.pause().stop().restart().resume();
        // The earlier splash view is not removed on restart, so the container now holds two.
        assertEquals(2, container.getChildCount());
    }

    @Test
    public void networkErrorInTheAppCheckLetsTheStartGoOn() {
        // With the server down the app check fails with a network error, yet the splash still
        // starts the main activity.
        running.server.stop();
        Intent next = app.server(running.server.url()).launchSplash(new Intent());
        assertEquals(DEMainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void rootedDeviceStopsTheStartUnlessAllowed() {
        // A test-keys build tag makes the device count as rooted.
        ShadowBuild.setTags("release-keys,test-keys");
        app.server(running.server.url());
        Activity splash = org.robolectric.Robolectric.buildActivity(DESplashActivity.class).setup().get();
        // Five seconds of looper time covers the splash delay; nothing starts and the server saw
        // no request, so the root check blocks before any app check.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(running.server.requests().isEmpty());

        // Allowing rooted devices lets the same build tags pass and the start go on.
        AppConfig.getInstance().setRootedDeviceAllowed(true);
        Intent next = app.launchSplash(new Intent());
        assertEquals(DEMainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashLeftDuringItsDelayLoadsTheEngineOnlyOnceBack() {
        app.server(running.server.url());
        // Baseline count of shown dialogs, so any spinner shown while away would raise it.
        int shown = ShadowDialog.getShownDialogs().size();
        ActivityController<DESplashActivity> splash = org.robolectric.Robolectric.buildActivity(DESplashActivity.class).setup().pause().stop();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // no app check (and its spinner) while the user is away
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // Returning resumes the delayed start, and the main activity is eventually started.
        splash.restart().resume();
        AppDriver.waitFor(() -> shadowOf(splash.get()).getNextStartedActivity() != null);
    }

    @Test
    public void proxyForTheServerUrlStopsTheStartWithADialog() {
        ProxySelector direct = ProxySelector.getDefault();
        // Every URI resolves to an HTTP proxy until the saved default is put back.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new java.net.InetSocketAddress("10.0.0.1", 8080)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        app.server(running.server.url());
        Activity splash = org.robolectric.Robolectric.buildActivity(DESplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Restored before the assertions, so a failing check cannot leave the proxy in place for
        // later tests.
        ProxySelector.setDefault(direct);
        assertEquals("This application cannot be loaded if a proxy is set on the device.", dialog.getMessage().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void pushLaunchReachesThePageOncePerNotification() {
        app.server(running.server.url());
        // A launch intent carrying a JSON payload in the custom extra.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("custom", "{\"id\":7}");
        Intent main = app.launchSplash(launch);
        // The splash marks the main intent with a push_notification_intent extra.
        assertEquals("push_notification_intent", main.getStringExtra("push_notification_intent"));

        app.startMain(main);
        // The page is told of the notification once at start; a later pause and resume sends only
        // onResume, not the notification again.
        assertEquals(1, Collections.frequency(app.calls(), "NotificationManager.resumedWithNotification({\"id\":7})"));
        app.main.pause().resume();
        AppDriver.idle();
        assertEquals(1, Collections.frequency(app.calls(), "NotificationManager.resumedWithNotification({\"id\":7})"));
        assertEquals("Communicator.onResume()", app.last(app.page()));
    }

    @Test
    public void activityCallbacksReachTheListenerAndThePage() {
        final List<String> heard = new ArrayList<>();
        // Set in the global AppConfig before start; the multi-window and key callbacks record
        // nothing.
        AppConfig.getInstance().setAppListener(new ActivityLifecycleListener() {
            public void onStart(Activity a) { heard.add("start"); }
            public void onConfigChanged(Configuration c, Activity a) { heard.add("config"); }
            public void onMultiWindowChanged(boolean m, Activity a) { }
            public boolean onKeyEvent(KeyEvent e, Activity a) { return false; }
            public void onResume(Activity a) { heard.add("resume"); }
            public void onPause(Activity a) { heard.add("pause"); }
            public void onStop(Activity a) { heard.add("stop"); }
            public void onDestroy(Activity a) { heard.add("destroy"); }
            public void onRestart(Activity a) { heard.add("restart"); }
        });
        app.server(running.server.url()).start();
        // Events from the start itself are discarded, so the list holds only what follows.
        heard.clear();

        Configuration landscape = new Configuration(app.activity().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The change reaches the listener as config and the page as an orientationchanged event.
        app.main.configurationChange(landscape);
        String event = app.last(app.page());
        assertTrue(event, event.contains("initEvent('orientationchanged'"));

        app.main.pause().stop().restart().resume();
        // Back here finishes the activity.
        app.activity().onBackPressed();
        assertTrue(app.activity().isFinishing());
        app.main.pause().stop().destroy();
        // Restart comes before start on return, and back adds no event of its own.
        assertEquals(List.of("config", "pause", "stop", "restart", "start", "resume", "pause", "stop", "destroy"), heard);
    }
}

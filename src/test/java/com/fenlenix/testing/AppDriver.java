package com.fenlenix.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.fenlenix.dynamicengine.DEMainActivity;
import com.fenlenix.dynamicengine.DESplashActivity;
import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.provider.ProviderRegistry;
import com.fenlenix.dynamicengine.provider.WebViewProvider;
import com.fenlenix.dynamicengine.view.AndroidBrowserView;
import com.fenlenix.dynamicengine.view.BrowserView;
import com.fenlenix.dynamicengine.view.DEWebViewJSInterface;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays Android and the page for the tests: starts the app the way the launcher does and speaks the
 * page's side of the JavaScript bridge. Each test class runs in its own JVM (pom), so the engine's
 * singletons start fresh per class.
 */
public class AppDriver {
    /** Every page view the engine created, in order. */
    public static final List<BrowserView> views = new CopyOnWriteArrayList<>();
    private static final Pattern CALL = Pattern.compile("^Communicator\\.nativeInvocation\\('([^']*)'((?:,'[^']*')*)\\);?$");

    static {
        // The engine asks the registry for "DEWebViewProvider"; the first one subscribed keeps the name.
        ProviderRegistry.getInstance().subscribeProvider(new WebViewProvider() {
            @Override
            public BrowserView createWebView(Context context) {
                BrowserView view = AndroidBrowserView.create(context);
                views.add(view);
                return view;
            }
        });
    }

    public ActivityController<DEMainActivity> main;

    /** Points the engine at a server, as EngineStarter's setters do. */
    public AppDriver server(String url) {
        AppConfig.getInstance().setServerUrl(url);
        AppConfig.getInstance().setBackupServerUrl(url);
        return this;
    }

    /** Launcher start: the splash deploys the assets, checks the app, then opens the main activity. */
    public Intent launchSplash(Intent launch) {
        DESplashActivity splash = Robolectric.buildActivity(DESplashActivity.class, launch).setup().get();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the app and plays the first page's pageLoaded and pageReady. */
    public AppDriver start() {
        return startMain(launchSplash(new Intent(Intent.ACTION_MAIN)));
    }

    public AppDriver startMain(Intent intent) {
        main = Robolectric.buildActivity(DEMainActivity.class, intent).setup();
        idle();
        command("pageLoaded");
        command("pageReady");
        return this;
    }

    public DEMainActivity activity() {
        return main.get();
    }

    /** The newest page view. */
    public BrowserView page() {
        return views.get(views.size() - 1);
    }

    public WebView webView(BrowserView view) {
        return ((AndroidBrowserView) view).getWebView();
    }

    /** The page calls androidInterface.command("de://type|b64(p0)|..."). */
    public AppDriver command(String type, String... params) {
        return command(page(), type, params);
    }

    public AppDriver command(BrowserView view, String type, String... params) {
        StringBuilder raw = new StringBuilder("de://").append(type);
        for (String p : params) {
            raw.append('|').append(Base64.encodeToString(p.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }
        DEWebViewJSInterface js = (DEWebViewJSInterface) shadowOf(webView(view)).getJavascriptInterface("androidInterface");
        js.command(raw.toString());
        idle();
        return this;
    }

    /** Scripts the page received, nativeInvocation calls decoded as "fn(arg, ...)", acks left out. */
    public List<String> calls() {
        return calls(page());
    }

    public List<String> calls(BrowserView view) {
        List<String> out = new ArrayList<>();
        for (String script : ((RecordingWebView) Shadow.extract(webView(view))).scripts()) {
            String call = decode(script);
            if (!call.equals("Communicator.ack()")) {
                out.add(call);
            }
        }
        return out;
    }

    /** The last call whose text starts with the prefix, or null. */
    public String last(String prefix) {
        List<String> all = calls();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).startsWith(prefix)) {
                return all.get(i);
            }
        }
        return null;
    }

    /** Waits (idling the main looper) until a call with the prefix reaches the page. */
    public String await(String prefix) {
        waitFor(() -> last(prefix) != null);
        return last(prefix);
    }

    public static String decode(String script) {
        Matcher m = CALL.matcher(script.trim());
        if (!m.matches()) {
            return script;
        }
        List<String> args = new ArrayList<>();
        for (String b64 : m.group(2).split(",")) {
            if (!b64.isEmpty()) {
                String text = b64.substring(1, b64.length() - 1);
                args.add(new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8));
            }
        }
        return m.group(1) + "(" + String.join(", ", args) + ")";
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper and lets worker threads run until the condition holds (at most 60 s). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}

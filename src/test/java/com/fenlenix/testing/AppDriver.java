package com.fenlenix.testing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import org.robolectric.RuntimeEnvironment;

import com.fenlenix.dynamicengine.DEMainActivity;
import com.fenlenix.dynamicengine.DESplashActivity;
import com.fenlenix.dynamicengine.R;
import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.provider.ProviderRegistry;
import com.fenlenix.dynamicengine.provider.WebViewProvider;
import com.fenlenix.dynamicengine.view.AndroidBrowserView;
import com.fenlenix.dynamicengine.view.BrowserView;
import com.fenlenix.dynamicengine.view.DEWebViewJSInterface;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Plays Android and the page for the tests: starts the app the way the launcher does and speaks the
 * page's side of the JavaScript bridge. Each test class runs in its own JVM (pom), so the engine's
 * singletons start fresh per class.
 */
public class AppDriver {
    /** Every page view the engine created, in order. */
    public static final List<BrowserView> views = new CopyOnWriteArrayList<>();
    private static final Pattern CALL = Pattern.compile("^Communicator\\.nativeInvocation\\('([^']*)'((?:,'[^']*')*)\\);?$");
    private static final String RESPONSE = "DEBaseService.serviceResponse(";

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
    /** "service operation" of each service request the page sent, by request key. */
    private final Map<String, String> requests = new HashMap<>();

    /** Until a test names its server, the engine talks to a closed local port (no run calls the code's addresses). */
    public AppDriver() {
        server("http://127.0.0.1:9/json");
    }

    /** Points the engine at a server, as EngineStarter's setters do. */
    public AppDriver server(String url) {
        AppConfig.getInstance().setServerUrl(url);
        AppConfig.getInstance().setAssetServerUrl(url);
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

    /**
     * The page calls a service as DEBaseService does: {serviceName, requestKey, serviceOperation, requestData}
     * (requestData JSON text, left out when null). A null key takes a fresh one; returns the key.
     */
    public String service(String service, String key, String op, String requestData) {
        for (int n = requests.size(); key == null; n++) {
            key = requests.containsKey("k" + n) ? null : "k" + n;
        }
        requests.put(key, service + " " + op);
        command(service, "{\"serviceName\":\"" + service + "\",\"requestKey\":\"" + key + "\",\"serviceOperation\":\"" + op + "\""
                + (requestData == null ? "" : ",\"requestData\":" + requestData) + "}");
        return key;
    }

    /** ExternalControllerService's op ("sendData", "presentController") for the controller; data JSON text or null. */
    public String controller(String key, String op, String controllerKey, String data) {
        return service("ExternalControllerService", key, op, "{\"controllerKey\":\"" + controllerKey + "\""
                + (data == null ? "" : ",\"data\":" + data) + "}");
    }

    /** Every DEBaseService.serviceResponse to the key so far; each names the service and operation asked. */
    public List<JSONObject> responses(String key) {
        List<JSONObject> out = new ArrayList<>();
        for (String call : calls(RESPONSE)) {
            JSONObject response = json(call.substring(RESPONSE.length(), call.length() - 1));
            if (key.equals(response.optString("requestKey"))) {
                if (requests.containsKey(key)) {
                    assertEquals(call, requests.get(key), response.optString("serviceName") + " " + response.optString("serviceOperation"));
                }
                out.add(response);
            }
        }
        return out;
    }

    /** Waits for the n-th (from 1) response to the key. */
    public JSONObject response(String key, int n) {
        waitFor(() -> responses(key).size() >= n);
        return responses(key).get(n - 1);
    }

    public JSONObject response(String key) {
        return response(key, 1);
    }

    /** The page's service call and its first response. */
    public JSONObject call(String service, String key, String op, String requestData) {
        return response(service(service, key, op, requestData));
    }

    /** Every response to the key so far, as text(response). */
    public List<String> answers(String key) {
        return responses(key).stream().map(AppDriver::text).collect(Collectors.toList());
    }

    /** A response as "STATUS_OK {responseData}". */
    public static String text(JSONObject response) {
        return response.optString("status") + " " + String.valueOf(response.opt("responseData")).replace("\\/", "/");
    }

    /** "STATUS_OK" or the response's error code. */
    public static String status(JSONObject response) {
        JSONObject data = response.optJSONObject("responseData");
        JSONObject error = data == null ? null : data.optJSONObject("error");
        return error == null ? response.optString("status") : error.optString("errorCode");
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

    /** The calls whose text starts with the prefix. */
    public List<String> calls(String prefix) {
        return calls().stream().filter(c -> c.startsWith(prefix)).collect(Collectors.toList());
    }

    /** The last call the view received. */
    public String last(BrowserView view) {
        List<String> all = calls(view);
        return all.get(all.size() - 1);
    }

    /** The JSON argument of the last call of the page function fn, or null. */
    public JSONObject lastArg(String fn) {
        String call = last(fn + "(");
        return call == null ? null : json(call.substring(fn.length() + 1, call.length() - 1));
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

    /** The page loads and is ready (pageReady with these parameters), then the screen plays the transition to it. */
    public BrowserView show(BrowserView page, String... pageReady) {
        command(page, "pageLoaded");
        command(page, "pageReady", pageReady);
        playTransition();
        return page;
    }

    /**
     * Plays the flipper's in-animation from its first frame to its end and returns the first frame
     * as [x offset, alpha], for a 100 px parent.
     */
    public float[] playTransition() {
        Animation in = ((ViewFlipper) activity().findViewById(R.id.main_activity_flipper)).getInAnimation();
        in.initialize(100, 100, 100, 100);
        Transformation t = new Transformation();
        in.getTransformation(SystemClock.uptimeMillis(), t);
        float[] m = new float[9];
        t.getMatrix().getValues(m);
        float[] first = {m[Matrix.MTRANS_X], t.getAlpha()};
        in.getTransformation(in.getStartTime() + in.computeDurationHint(), t);
        idle();
        return first;
    }

    /** Waits for the main activity to start an activity for a result that matches; those started before it are dropped. */
    public ShadowActivity.IntentForResult startedForResult(Predicate<ShadowActivity.IntentForResult> match) {
        ShadowActivity activity = shadowOf(activity());
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        waitFor(() -> {
            for (ShadowActivity.IntentForResult next; found[0] == null && (next = activity.getNextStartedActivityForResult()) != null; ) {
                found[0] = match.test(next) ? next : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * The user answers the permission dialog the main activity opens, one result for all the permissions asked
     * or one each, and Android hands the answer to the activity. Returns the permissions asked.
     */
    public String[] answerPermissions(int... results) {
        Intent dialog = startedForResult(s -> PackageManager.ACTION_REQUEST_PERMISSIONS.equals(s.intent.getAction())).intent;
        String[] asked = shadowOf(activity()).getLastRequestedPermission().requestedPermissions;
        int[] answer = results.length == asked.length ? results : new int[asked.length];
        if (answer != results) {
            Arrays.fill(answer, results[0]);
        }
        for (int i = 0; i < asked.length; i++) {
            if (answer[i] == PackageManager.PERMISSION_GRANTED) {
                shadowOf(activity().getApplication()).grantPermissions(asked[i]);
            }
        }
        shadowOf(activity()).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", answer));
        idle();
        return asked;
    }

    /** A black JPEG picture of this size. */
    public static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new AssertionError(text, e);
        }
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

/*
 * Asks DENetworkService.networkReachable and checks the answer as the active network in the shadow
 * ConnectivityManager changes. The app comes from the RunningApp rule, and each call uses a fresh
 * key. Robolectric's default active network is mobile, so the first answer is CELLULAR. Wifi gives
 * WIFI, while ethernet and no network both give NO_CONNECTION.
 */
package com.fenlenix.dynamicengine.network;

import static com.fenlenix.testing.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenlenix.testing.AppDriver;
import com.fenlenix.testing.RunningApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkReachabilityTest {
    @Rule
    public final RunningApp running = new RunningApp();

    private static String reachable(AppDriver app, String key) {
        // The answer is rendered as the status followed by its JSON, for example STATUS_OK
        // {"networkReachable":"WIFI"}.
        return text(app.call("DENetworkService", key, "networkReachable", "{}"));
    }

    @Test
    public void pageAsksWhichNetworkTheDeviceUses() throws Exception {
        AppDriver app = running.start();
        assertEquals("STATUS_OK {\"networkReachable\":\"CELLULAR\"}", reachable(app, "k1"));

        ConnectivityManager cm = app.activity().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("STATUS_OK {\"networkReachable\":\"WIFI\"}", reachable(app, "k2"));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        // Ethernet is connected, yet it is reported as NO_CONNECTION: only the mobile and wifi
        // types map to a name here.
        assertEquals("STATUS_OK {\"networkReachable\":\"NO_CONNECTION\"}", reachable(app, "k3"));
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no network at all the answer is the same NO_CONNECTION.
        assertEquals("STATUS_OK {\"networkReachable\":\"NO_CONNECTION\"}", reachable(app, "k4"));
    }
}

package com.fenlenix.dynamicengine.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenlenix.testing.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import bankserver.BankServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkReachabilityTest {
    private BankServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    private static String reachable(AppDriver app, String key) {
        app.command("DENetworkService", "{\"serviceName\":\"DENetworkService\",\"requestKey\":\"" + key
                + "\",\"serviceOperation\":\"networkReachable\",\"requestData\":{}}");
        return app.await("DEBaseService.serviceResponse({\"serviceName\":\"DENetworkService\",\"serviceOperation\":\"networkReachable\",\"requestKey\":\"" + key);
    }

    @Test
    public void pageAsksWhichNetworkTheDeviceUses() throws Exception {
        server = BankServer.start(0);
        AppDriver app = new AppDriver().server(server.url()).start();
        assertEquals("DEBaseService.serviceResponse({\"serviceName\":\"DENetworkService\",\"serviceOperation\":\"networkReachable\","
                + "\"requestKey\":\"k1\",\"responseData\":{\"networkReachable\":\"CELLULAR\"},\"status\":\"STATUS_OK\"})", reachable(app, "k1"));

        ConnectivityManager cm = app.activity().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(reachable(app, "k2").contains("{\"networkReachable\":\"WIFI\"}"));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(reachable(app, "k3").contains("{\"networkReachable\":\"NO_CONNECTION\"}"));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(reachable(app, "k4").contains("{\"networkReachable\":\"NO_CONNECTION\"}"));
    }
}

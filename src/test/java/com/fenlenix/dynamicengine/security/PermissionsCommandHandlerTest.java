package com.fenlenix.dynamicengine.security;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static com.fenlenix.dynamicengine.storage.StorageTesting.answers;
import static com.fenlenix.dynamicengine.storage.StorageTesting.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.fenlenix.testing.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bankserver.BankServer;

@RunWith(RobolectricTestRunner.class)
public class PermissionsCommandHandlerTest {
    private static final String SERVICE = "DEPermissionsManagerService";
    private BankServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    private static String status(String all, String... pairs) {
        StringBuilder ex = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            ex.append(i == 0 ? "" : ",").append("{\"permission\":\"android.permission.").append(pairs[i])
                    .append("\",\"value\":\"").append(pairs[i + 1]).append("\"}");
        }
        return "STATUS_OK {\"authStatus\":\"" + all + "\",\"authStatusEx\":[" + ex + "]}";
    }

    @Test
    public void eachPermissionGroupReportsItsAuthorizationWithoutAsking() throws Exception {
        server = BankServer.start(0);
        AppDriver app = new AppDriver().server(server.url()).start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, READ_EXTERNAL_STORAGE);

        assertEquals(status("unauthorized", "CAMERA", "unauthorized"),
                call(app, SERVICE, "c0", "getAuthorizationStatus", "{\"authID\":\"camera\"}"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        assertEquals(status("authorized", "CAMERA", "authorized"),
                call(app, SERVICE, "c1", "getAuthorizationStatus", "{\"authID\":\"camera\"}"));
        assertEquals(status("authorized", "ACCESS_FINE_LOCATION", "authorized", "ACCESS_COARSE_LOCATION", "unauthorized"),
                call(app, SERVICE, "g", "getAuthorizationStatus", "{\"authID\":\"geolocation\"}"));
        assertEquals(status("unauthorized", "READ_CONTACTS", "unauthorized", "WRITE_CONTACTS", "unauthorized"),
                call(app, SERVICE, "a", "getAuthorizationStatus", "{\"authID\":\"addressbook\"}"));
        assertEquals(status("authorized", "READ_EXTERNAL_STORAGE", "authorized"),
                call(app, SERVICE, "r", "getAuthorizationStatus", "{\"authID\":\"cameraroll\"}"));
        assertNull(shadowOf(app.activity()).getLastRequestedPermission());

        assertEquals("STATUS_ERROR {\"error\":{\"errorCode\":\"UNAVAILABLE\",\"errorMessage\":\"group is undefined\"}}",
                call(app, SERVICE, "u", "getAuthorizationStatus", "{\"authID\":\"microphone\"}"));
        String generic = "STATUS_ERROR {\"error\":{\"errorCode\":\"GENERIC_ERROR\",\"errorMessage\":\"an error has occurred\"}}";
        assertEquals(generic, call(app, SERVICE, "e0", "getAuthorizationStatus", "{}"));
        app.command(SERVICE, "{\"serviceName\":\"" + SERVICE + "\",\"requestKey\":\"e1\",\"serviceOperation\":\"getAuthorizationStatus\"}");
        AppDriver.waitFor(() -> !answers(app, "e1").isEmpty());
        assertEquals(generic, answers(app, "e1").get(0));
    }
}

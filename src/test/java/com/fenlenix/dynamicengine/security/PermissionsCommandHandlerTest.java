/*
 * Checks getAuthorizationStatus of the permissions manager service for each authID group, and that
 * asking never triggers a permission request. Each group maps to a set of Android permissions. The
 * answer holds an overall authStatus plus authStatusEx with one entry per permission, read at call
 * time. Per the cases: camera covers CAMERA; geolocation covers fine and coarse location;
 * addressbook covers reading and writing contacts; cameraroll covers external storage reading. An
 * unknown group is UNAVAILABLE; a missing authID or null data is GENERIC_ERROR.
 */
package com.fenlenix.dynamicengine.security;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static com.fenlenix.testing.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.fenlenix.testing.AppDriver;
import com.fenlenix.testing.RunningApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionsCommandHandlerTest {
    private static final String SERVICE = "DEPermissionsManagerService";
    @Rule
    public final RunningApp running = new RunningApp();

    /**
     * Builds the expected answer from alternating name and value arguments; status("authorized",
     * "CAMERA", "authorized") gives STATUS_OK
     * {"authStatus":"authorized","authStatusEx":[{"permission":"android.permission.CAMERA","value":"authorized"}]}.
     */
    private static String status(String all, String... pairs) {
        StringBuilder ex = new StringBuilder();
        // Steps by two over name/value pairs, so pairs must have an even length or pairs[i + 1]
        // runs past the end.
        for (int i = 0; i < pairs.length; i += 2) {
            // Every entry but the first is preceded by a comma.
            ex.append(i == 0 ? "" : ",").append("{\"permission\":\"android.permission.").append(pairs[i])
                    .append("\",\"value\":\"").append(pairs[i + 1]).append("\"}");
        }
        return "STATUS_OK {\"authStatus\":\"" + all + "\",\"authStatusEx\":[" + ex + "]}";
    }

    @Test
    public void eachPermissionGroupReportsItsAuthorizationWithoutAsking() throws Exception {
        AppDriver app = running.start();
        // Granted after start, which shows status is read at each call and not cached at startup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, READ_EXTERNAL_STORAGE);

        assertEquals(status("unauthorized", "CAMERA", "unauthorized"),
                text(app.call(SERVICE, "c0", "getAuthorizationStatus", "{\"authID\":\"camera\"}")));
        // The second camera call reflects the grant made after the first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        assertEquals(status("authorized", "CAMERA", "authorized"),
                text(app.call(SERVICE, "c1", "getAuthorizationStatus", "{\"authID\":\"camera\"}")));
        // With fine location granted and coarse not, the group still reports authorized overall.
        assertEquals(status("authorized", "ACCESS_FINE_LOCATION", "authorized", "ACCESS_COARSE_LOCATION", "unauthorized"),
                text(app.call(SERVICE, "g", "getAuthorizationStatus", "{\"authID\":\"geolocation\"}")));
        assertEquals(status("unauthorized", "READ_CONTACTS", "unauthorized", "WRITE_CONTACTS", "unauthorized"),
                text(app.call(SERVICE, "a", "getAuthorizationStatus", "{\"authID\":\"addressbook\"}")));
        assertEquals(status("authorized", "READ_EXTERNAL_STORAGE", "authorized"),
                text(app.call(SERVICE, "r", "getAuthorizationStatus", "{\"authID\":\"cameraroll\"}")));
        // None of the status calls caused a permission request.
        assertNull(shadowOf(app.activity()).getLastRequestedPermission());

        assertEquals("STATUS_ERROR {\"error\":{\"errorCode\":\"UNAVAILABLE\",\"errorMessage\":\"group is undefined\"}}",
                text(app.call(SERVICE, "u", "getAuthorizationStatus", "{\"authID\":\"microphone\"}")));
        String generic = "STATUS_ERROR {\"error\":{\"errorCode\":\"GENERIC_ERROR\",\"errorMessage\":\"an error has occurred\"}}";
        assertEquals(generic, text(app.call(SERVICE, "e0", "getAuthorizationStatus", "{}")));
        assertEquals(generic, text(app.call(SERVICE, "e1", "getAuthorizationStatus", null)));
    }
}

/*
 * Checks that a call to the contacts service first requests the plugin's missing permissions and
 * runs the plugin only once all are granted. A partial grant answers the page with
 * Communicator.onPermissionDenied, listing each permission with its result, and drops the call.
 * The next call asks only for what is still missing. Once everything is granted, calls run with no
 * new request.
 */
package com.fenlenix.dynamicengine.security;

import static android.Manifest.permission.READ_CONTACTS;
import static com.fenlenix.testing.AppDriver.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.fenlenix.testing.AppDriver;
import com.fenlenix.testing.RunningApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A plugin behind PermissionRequestHandler (the contacts service) asks for its permissions first. */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {
    private static final String GET_ACCOUNTS = "android.permission.GET_ACCOUNTS";
    // The contacts plugin answers an operation it does not have with its own error: it ran.
    private static final String PLUGIN_RAN = "STATUS_ERROR {\"error\":{\"errorCode\":\"OPERATION_NOT_FOUND\",\"errorMessage\":\"The specified operation could not be handled.\"}}";
    @Rule
    public final RunningApp running = new RunningApp();

    @Test
    public void pluginRunsOnlyOnceItsPermissionsAreGranted() throws Exception {
        AppDriver app = running.start();

        app.service("contactService", "k0", "countContacts", "{}");
        // Both permissions are requested together, in this order.
        assertArrayEquals(new String[]{READ_CONTACTS, GET_ACCOUNTS}, shadowOf(app.activity()).getLastRequestedPermission().requestedPermissions);
        // Results pair with the requested permissions in order and appear in the page call as
        // their PackageManager values, -1 denied and 0 granted.
        app.answerPermissions(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertEquals("Communicator.onPermissionDenied({\"permissions\":[{\"permission\":\"" + READ_CONTACTS + "\",\"value\":-1},"
                + "{\"permission\":\"" + GET_ACCOUNTS + "\",\"value\":0}]})", app.last("Communicator.onPermissionDenied"));
        // The denied call gets no response under its key.
        assertEquals(0, app.answers("k0").size());

        app.service("contactService", "k1", "countContacts", "{}");
        // GET_ACCOUNTS was granted by the previous answer, so only READ_CONTACTS is requested.
        assertArrayEquals(new String[]{READ_CONTACTS}, shadowOf(app.activity()).getLastRequestedPermission().requestedPermissions);
        app.answerPermissions(PackageManager.PERMISSION_GRANTED);
        // With both granted the plugin runs and answers k1 itself.
        assertEquals(PLUGIN_RAN, text(app.response("k1")));

        // Kept so assertSame can show the third call made no new permission request.
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity()).getLastRequestedPermission();
        app.service("contactService", "k2", "countContacts", "{}");
        assertSame(asked, shadowOf(app.activity()).getLastRequestedPermission());
        assertEquals(PLUGIN_RAN, text(app.response("k2")));
    }
}

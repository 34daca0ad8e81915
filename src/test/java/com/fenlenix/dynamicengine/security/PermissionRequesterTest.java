package com.fenlenix.dynamicengine.security;

import static android.Manifest.permission.READ_CONTACTS;
import static com.fenlenix.dynamicengine.storage.StorageTesting.answers;
import static com.fenlenix.dynamicengine.storage.StorageTesting.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.fenlenix.testing.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import bankserver.BankServer;

/** A plugin behind PermissionRequestHandler (the contacts service) asks for its permissions first. */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {
    private static final String GET_ACCOUNTS = "android.permission.GET_ACCOUNTS";
    // The contacts plugin answers an operation it does not have with its own error: it ran.
    private static final String PLUGIN_RAN = "STATUS_ERROR {\"error\":{\"errorCode\":\"OPERATION_NOT_FOUND\",\"errorMessage\":\"The specified operation could not be handled.\"}}";
    private BankServer server;
    private AppDriver app;

    @After
    public void stopServer() {
        server.stop();
    }

    /** The user answers the last permission dialog; Android hands the result to the activity. */
    private void answer(int... results) {
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity()).getLastRequestedPermission();
        ShadowActivity.IntentForResult dialog = shadowOf(app.activity()).getNextStartedActivityForResult();
        Intent result = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(app.activity()).receiveResult(dialog.intent, Activity.RESULT_OK, result);
        AppDriver.idle();
    }

    @Test
    public void pluginRunsOnlyOnceItsPermissionsAreGranted() throws Exception {
        server = BankServer.start(0);
        app = new AppDriver().server(server.url()).start();

        send(app, "contactService", "k0", "countContacts", "{}");
        assertArrayEquals(new String[]{READ_CONTACTS, GET_ACCOUNTS}, shadowOf(app.activity()).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(GET_ACCOUNTS);
        answer(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertEquals("Communicator.onPermissionDenied({\"permissions\":[{\"permission\":\"" + READ_CONTACTS + "\",\"value\":-1},"
                + "{\"permission\":\"" + GET_ACCOUNTS + "\",\"value\":0}]})", app.last("Communicator.onPermissionDenied"));
        assertEquals(0, answers(app, "k0").size());

        send(app, "contactService", "k1", "countContacts", "{}");
        assertArrayEquals(new String[]{READ_CONTACTS}, shadowOf(app.activity()).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CONTACTS);
        answer(PackageManager.PERMISSION_GRANTED);
        AppDriver.waitFor(() -> !answers(app, "k1").isEmpty());
        assertEquals(PLUGIN_RAN, answers(app, "k1").get(0));

        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity()).getLastRequestedPermission();
        send(app, "contactService", "k2", "countContacts", "{}");
        assertSame(asked, shadowOf(app.activity()).getLastRequestedPermission());
        AppDriver.waitFor(() -> !answers(app, "k2").isEmpty());
        assertEquals(PLUGIN_RAN, answers(app, "k2").get(0));
    }
}

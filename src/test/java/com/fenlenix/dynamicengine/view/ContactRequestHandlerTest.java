/*
 * Checks the contactRequest command. With mode phoneNumber it starts a phone picker for result
 * with request code 5. When the result comes back, it reads the number and display name from the
 * contacts provider and answers the page through DEContactService.contactRequestExecuted. A
 * cancel, an OK without data and an unknown result code each give their own result. An unknown
 * mode fails without starting a picker, and when no activity handles the pick intent the result is
 * not_available. The app is started directly through AppDriver after contact picking is enabled on
 * the AppConfig singleton.
 */
package com.fenlenix.dynamicengine.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.contacts.DeviceProvider;
import com.fenlenix.testing.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactRequestHandlerTest {

    /**
     * Started in start() without the RunningApp rule.
     */
    private AppDriver app;

    @Before
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        // Contact picking is switched on the way EngineStarter switches it off.
        AppConfig.getInstance().setContactRequestEnabled(true);
        app = new AppDriver().start();
    }

    private ShadowActivity.IntentForResult pick(String mode) {
        app.command("contactRequest", mode);
        // Each pick consumes the next activity started for result.
        return shadowOf(app.activity()).getNextStartedActivityForResult();
    }

    private String answer(ShadowActivity.IntentForResult picker, int code, Intent data) {
        // Results are delivered by hand, then the looper is idled so the handler answers the page
        // before it is read.
        shadowOf(app.activity()).receiveResult(picker.intent, code, data);
        AppDriver.idle();
        return app.last("DEContactService.contactRequestExecuted");
    }

    @Test
    public void contactRequestSendsThePickedPhoneNumber() {
        // The picked contact's URI under the data table, with id 12.
        Uri picked = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "12");
        // Registers a provider on the contacts authority holding a row at the picked URI's path,
        // with the number and display name the handler reads.
        DeviceProvider.register(ContactsContract.AUTHORITY).add(picked.getPath(), Phone.NUMBER, "+971501234567", Phone.DISPLAY_NAME, "Ann Lee");

        ShadowActivity.IntentForResult picker = pick("phoneNumber");
        assertEquals(5, picker.requestCode);
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // The picker is restricted to phone number entries.
        assertEquals(Phone.CONTENT_TYPE, picker.intent.getType());
        assertEquals("DEContactService.contactRequestExecuted({\"result\":\"success\",\"contactInfo\":"
                + "{\"phoneNumber\":\"+971501234567\",\"displayName\":\"Ann Lee\"}})", answer(picker, Activity.RESULT_OK, new Intent().setData(picked)));
    }

    @Test
    public void pickerOutcomesWithoutAContactAreReported() {
        // A cancel needs no data.
        assertEquals("DEContactService.contactRequestExecuted({\"result\":\"cancelled\"})", answer(pick("phoneNumber"), Activity.RESULT_CANCELED, null));
        // OK with an intent that carries no data URI.
        assertEquals("DEContactService.contactRequestExecuted({\"result\":\"failed\",\"errorInfo\":\"No data returned by the contact picker.\"})",
                answer(pick("phoneNumber"), Activity.RESULT_OK, new Intent()));
        // 9 is neither RESULT_OK nor RESULT_CANCELED, so it is reported with its code.
        assertEquals("DEContactService.contactRequestExecuted({\"result\":\"failed\",\"errorInfo\":\"Unknown result code from the contact picker. Code was: 9\"})",
                answer(pick("phoneNumber"), 9, null));

        // An unknown mode is answered without starting a picker.
        app.command("contactRequest", "email");
        assertEquals("DEContactService.contactRequestExecuted({\"result\":\"failed\",\"errorInfo\":\"Unknown mode parameter was sent by JS. "
                + "Please ensure the parameter are correct. Parameter was: email\"})", app.last("DEContactService.contactRequestExecuted"));

        // A device without a contacts app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // After checkActivities(true), Robolectric resolves started intents against registered
        // activities, so the pick intent finds none.
        app.command("contactRequest", "phoneNumber");
        assertEquals("DEContactService.contactRequestExecuted({\"result\":\"not_available\",\"errorInfo\":\"No valid activity can be started "
                + "for retrieving contacts. This mean that there aren't any contact reader installed on the device.\"})",
                app.last("DEContactService.contactRequestExecuted"));
    }
}

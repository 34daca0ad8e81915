/*
 * Checks the contactService plugin's getAllContacts answer against a DeviceProvider registered for
 * the contacts authority, filled with data rows that all share one lookup key. The first test
 * shows how the rows of each kind end up in one contact and which types map to which labels; the
 * second shows that without a provider the call answers with an error.
 */
package com.fenlenix.dynamicengine.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;

import com.fenlenix.testing.AppDriver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsPluginTest {

    @Test
    public void getAllContactsSendsTheDevicesContacts() throws Exception {
        // The contacts and accounts permissions are granted before the app starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        // Every row is added under the Data URI's path, and the provider returns rows only for the
        // path queried.
        String path = ContactsContract.Data.CONTENT_URI.getPath();
        // The lookup key ann ties the name, phone, organization, email and postal rows to one
        // contact.
        DeviceProvider.register(ContactsContract.AUTHORITY)
                .add(path, Data.LOOKUP_KEY, "ann", Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Ann Lee",
                        StructuredName.GIVEN_NAME, "Ann", StructuredName.FAMILY_NAME, "Lee")
                .add(path, Data.LOOKUP_KEY, "ann", Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+971501234567", Phone.TYPE, Phone.TYPE_MOBILE)
                .add(path, Data.LOOKUP_KEY, "ann", Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+97142000000", Phone.TYPE, Phone.TYPE_FAX_WORK)
                .add(path, Data.LOOKUP_KEY, "ann", Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                .add(path, Data.LOOKUP_KEY, "ann", Data.MIMETYPE, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "ann@example.com", Email.TYPE, Email.TYPE_WORK)
                .add(path, Data.LOOKUP_KEY, "ann", Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.TYPE, StructuredPostal.TYPE_HOME,
                        StructuredPostal.STREET, "1 Sheikh Zayed Rd", StructuredPostal.CITY, "Dubai", StructuredPostal.COUNTRY, "AE");
        // Started after the provider is registered so the plugin finds it.
        AppDriver app = new AppDriver().start();

        // c1 is the request key, and {} sends no parameters.
        JSONObject response = app.call("contactService", "c1", "getAllContacts", "{}");
        assertEquals("STATUS_OK", response.getString("status"));
        // A mobile number maps to MOBILE and a work fax to OTHER, and the organization row, which
        // has no fields, adds no organization entry.
        assertEquals("[{\"nameData\":{\"displayName\":\"Ann Lee\",\"givenName\":\"Ann\",\"familyName\":\"Lee\"},"
                        + "\"phoneData\":[{\"phoneNumber\":\"+971501234567\",\"phoneType\":\"MOBILE\"},{\"phoneNumber\":\"+97142000000\",\"phoneType\":\"OTHER\"}],"
                        + "\"emailData\":[{\"emailAddress\":\"ann@example.com\",\"emailType\":\"WORK\"}],"
                        + "\"addressData\":[{\"addressType\":\"HOME\",\"address\":{\"street\":\"1 Sheikh Zayed Rd\",\"city\":\"Dubai\",\"country\":\"AE\"}}]}]",
                response.getJSONObject("responseData").getJSONArray("contactsData").toString());
    }

    @Test
    public void withoutAContactsProviderTheAnswerIsAnError() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        AppDriver app = new AppDriver().start();
        // Nothing is registered for the contacts authority here, so the read fails.
        JSONObject response = app.call("contactService", "c1", "getAllContacts", "{}");
        assertEquals("STATUS_ERROR", response.getString("status"));
        // The failure is reported as GENERAL_ERROR.
        assertEquals("GENERAL_ERROR", response.getJSONObject("responseData").getJSONObject("error").getString("errorCode"));
    }
}

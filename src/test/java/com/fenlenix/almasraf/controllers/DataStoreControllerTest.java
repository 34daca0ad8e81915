/*
 * Drives the data-storage controller through RunningApp.sendData with "set" and "get" operations
 * and checks the JSON replies. The first test writes a value, then confirms the stored text
 * differs from the plain text and that reading it back gives the original. The second covers
 * missing keys, an unreadable stored value and requests that lack required fields.
 */
package com.fenlenix.almasraf.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fenlenix.almasraf.util.AppContext;
import com.fenlenix.testing.RunningApp;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataStoreControllerTest {

    @Rule
    public final RunningApp running = new RunningApp();

    /**
     * Fixes the controller name so each call needs only the operation and its JSON data.
     */
    private JSONObject store(String operation, String data) {
        return running.sendData("DataStorageController", operation, data);
    }

    @Test
    public void pageStoresAValueEncryptedAndReadsItBack() throws Exception {
        running.start();

        JSONObject set = store("set", "{\"key\":\"iban\",\"value\":\"AE07 0331 2345\"}");
        assertEquals("STATUS_OK", set.getString("status"));
        assertEquals("{}", set.getJSONObject("responseData").toString());
        // The value is kept under the key prefixed with "AM_DATA_STORE_", so "iban" is stored as
        // "AM_DATA_STORE_iban".
        String stored = AppContext.getInstance().getValue("AM_DATA_STORE_iban");
        // The stored text doubles as the failure message, so a failed check shows exactly what was
        // written.
        assertFalse(stored, stored.contains("AE07"));

        JSONObject get = store("get", "{\"key\":\"iban\"}");
        assertEquals("{\"value\":\"AE07 0331 2345\"}", get.getJSONObject("responseData").getJSONObject("dataResult").toString());
    }

    @Test
    public void absentOrUnreadableValuesAreNullAndMissingFieldsAreErrors() throws Exception {
        running.start();
        // Written directly to storage, skipping "set", so "get" has to handle text it cannot
        // decode.
        AppContext.getInstance().setValue("AM_DATA_STORE_broken", "not a cipher text");

        // A key never written and a key holding unreadable text both read back as a JSON null
        // value.
        for (String key : new String[] {"absent", "broken"}) {
            JSONObject get = store("get", "{\"key\":\"" + key + "\"}");
            assertEquals(key, "{\"value\":null}", get.getJSONObject("responseData").getJSONObject("dataResult").toString());
        }
        JSONObject get = store("get", "{}");
        assertEquals("STATUS_ERROR", get.getString("status"));
        assertEquals("Cannot handle get data", get.getJSONObject("responseData").getJSONObject("error").getString("errorMessage"));
        // A "set" with a key but no value fails, and the assertion below shows that nothing was
        // written under that key.
        JSONObject set = store("set", "{\"key\":\"iban\"}");
        assertEquals("Could not handle set data", set.getJSONObject("responseData").getJSONObject("error").getString("errorMessage"));
        assertEquals(null, AppContext.getInstance().getValue("AM_DATA_STORE_iban"));
    }
}

/*
 * Exercises the keychain service behind the fingerprint sensor. A keystore provider is installed,
 * and the device is set to have fingerprint hardware with one enrolled fingerprint. A value is
 * then saved, read and deleted. Save and read show a dialog fragment tagged FINGERPRINT_DIALOG,
 * and the simulated successful touch confirms it. The rule starts a fresh app for each test, and
 * the After method takes the provider back out.
 */
package com.fenlenix.dynamicengine.keychain;

import static com.fenlenix.testing.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.TextView;

import com.fenlenix.dynamicengine.R;
import com.fenlenix.testing.AppDriver;
import com.fenlenix.testing.RunningApp;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.security.Security;
import java.time.Duration;

import keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class FingerprintKeychainHandlerTest {
    @Rule
    public final RunningApp running = new RunningApp();

    @After
    public void removeKeyStore() {
        // Security providers are process-wide, so the one added in the test has to be removed for
        // later tests.
        Security.removeProvider("AndroidKeyStore");
    }

    /** The device's fingerprint sensor. */
    public static ShadowFingerprintManager fingerprints() {
        // The shadow of the application's FingerprintManager, used to set up the sensor and to
        // simulate touches.
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
    }

    @Test
    public void valueIsSavedReadAndDeletedBehindTheFingerprint() throws Exception {
        // The provider, the feature and the enrolled fingerprint are all set before the app
        // starts, so the handler sees usable fingerprint hardware.
        Security.addProvider(new AndroidKeyStoreProvider());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        fingerprints().setIsHardwareDetected(true);
        fingerprints().setDefaultFingerprints(1);
        AppDriver app = running.start();

        assertEquals("STATUS_OK {\"touchIDAvailable\":true}", text(app.call("DEKeychainService", "a", "touchIDAvailable", "{}")));

        // The save answers only after authentication, so it is sent with service() and its answer
        // is read later through answers("s").
        app.service("DEKeychainService", "s", "saveWithTouchID", "{\"key\":\"pin\",\"value\":\"1234\",\"prompt\":\"Confirm to save\"}");
        Fragment prompt = app.activity().getFragmentManager().findFragmentByTag("FINGERPRINT_DIALOG");
        assertEquals("Confirm to save", ((TextView) prompt.getView().findViewById(R.id.fingerprint_description)).getText().toString());
        fingerprints().authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300)); // the dialog shows the success, then closes
        assertNull(app.activity().getFragmentManager().findFragmentByTag("FINGERPRINT_DIALOG"));
        // Exactly one answer arrives for the save.
        assertEquals("[STATUS_OK {\"STATUS_CODE\":\"1\",\"STATUS\":\"OK\"}]", app.answers("s").toString());
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("DEPreferences", Context.MODE_PRIVATE).getString("pin", null);
        // The preference under the key exists but does not contain the plain value, so the value
        // is stored in transformed form.
        assertTrue(stored, stored != null && !stored.contains("1234"));

        app.service("DEKeychainService", "g", "getValue", "{\"key\":\"pin\",\"prompt\":\"Confirm to read\"}");
        fingerprints().authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300)); // the dialog shows the success, then closes
        assertEquals("[STATUS_OK {\"value\":\"1234\",\"STATUS_CODE\":\"1\",\"STATUS\":\"OK\"}]", app.answers("g").toString());

        // Deleting needs no fingerprint: call() gets its answer straight away.
        assertEquals("STATUS_OK {\"OPERATION\":\"deleteValue\",\"KEY\":\"pin\",\"STATUS_CODE\":\"1\",\"STATUS\":\"OK\"}",
                text(app.call("DEKeychainService", "d", "deleteValue", "{\"key\":\"pin\"}")));
        // After the delete, getValue answers ITEM_NOT_FOUND_ERROR through call(), with no
        // fingerprint step in between.
        assertEquals("STATUS_ERROR {\"error\":{\"errorCode\":\"ITEM_NOT_FOUND_ERROR\",\"errorMessage\":\"The specified item could not be found in the keychain.\"}}",
                text(app.call("DEKeychainService", "g2", "getValue", "{\"key\":\"pin\"}")));
    }
}

/*
 * Walks one keychain key through the fingerprint prompt. A fake AndroidKeyStore provider is added
 * before start and removed after the test. First it shows that touch ID reports available only
 * when the feature, the hardware and enrolled fingerprints are all present. The key then goes
 * through a cancelled save, a failed match and retry, a duplicate save, an update and a read, and
 * the test ends with the missing key and unknown operation errors. Matches are driven through the
 * fingerprint shadow from FingerprintKeychainHandlerTest, and the answers of pending calls are
 * read with app.answers.
 */
package com.fenlenix.dynamicengine.fingerprint;

import static com.fenlenix.dynamicengine.keychain.FingerprintKeychainHandlerTest.fingerprints;
import static com.fenlenix.testing.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.pm.PackageManager;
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

import java.security.Security;
import java.time.Duration;

import keystore.AndroidKeyStoreProvider;

/** The keychain's prompt and the answers of the keychain operations that do not succeed. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintDialogTest {
    /**
     * Bridge service that every call in this test goes to.
     */
    private static final String KEYCHAIN = "DEKeychainService";
    @Rule
    public final RunningApp running = new RunningApp();
    private AppDriver app;

    @After
    public void removeKeyStore() {
        Security.removeProvider("AndroidKeyStore");
    }

    private Fragment prompt() {
        // The prompt is a fragment looked up by tag; null means it is not showing.
        return app.activity().getFragmentManager().findFragmentByTag("FINGERPRINT_DIALOG");
    }

    private static String error(String code, String message) {
        return "STATUS_ERROR {\"error\":{\"errorCode\":\"" + code + "\",\"errorMessage\":\"" + message + "\"}}";
    }

    @Test
    public void cancelledFailedAndRefusedKeychainCallsAreAnswered() throws Exception {
        Security.addProvider(new AndroidKeyStoreProvider());
        app = running.start();

        // Without the fingerprint feature, touch ID is reported unavailable.
        assertEquals("STATUS_OK {\"touchIDAvailable\":false}", text(app.call(KEYCHAIN, "a0", "touchIDAvailable", "{}")));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        fingerprints().setIsHardwareDetected(true);
        // The feature and the hardware are still not enough; enrolled fingerprints are also
        // needed.
        assertEquals("STATUS_OK {\"touchIDAvailable\":false}", text(app.call(KEYCHAIN, "a1", "touchIDAvailable", "{}")));
        fingerprints().setDefaultFingerprints(1);

        // Started with service because the answer comes only after the prompt is dealt with; it is
        // read later through answers.
        app.service(KEYCHAIN, "s0", "saveWithTouchID", "{\"key\":\"pin\",\"value\":\"1234\"}");
        assertEquals("Confirm fingerprint to continue", ((TextView) prompt().getView().findViewById(R.id.fingerprint_description)).getText().toString());
        prompt().getView().findViewById(R.id.cancel_button).performClick();
        AppDriver.idle();
        // Cancelling answers once with USER_CANCELLED and closes the prompt, and the read below
        // shows that nothing was saved.
        assertEquals("[" + error("USER_CANCELLED", "User canceled the operation.") + "]", app.answers("s0").toString());
        assertNull(prompt());
        assertEquals(error("ITEM_NOT_FOUND_ERROR", "The specified item could not be found in the keychain."),
                text(app.call(KEYCHAIN, "g0", "getValue", "{\"key\":\"pin\"}")));

        app.service(KEYCHAIN, "s1", "saveWithTouchID", "{\"key\":\"pin\",\"value\":\"1234\"}");
        // A failed match keeps the prompt open with a retry message and sends no answer yet.
        fingerprints().authenticationFails();
        AppDriver.idle();
        TextView status = prompt().getView().findViewById(R.id.fingerprint_status);
        assertEquals("Fingerprint not recognized. Try again", status.getText().toString());
        assertEquals(0, app.answers("s1").size());
        fingerprints().authenticationSucceeds();
        // Advances the main looper by 1300 ms, enough for the answer after a successful match to
        // be delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals("[STATUS_OK {\"STATUS_CODE\":\"1\",\"STATUS\":\"OK\"}]", app.answers("s1").toString());

        // Saving a key that already exists is refused at once, and no prompt is shown.
        assertEquals(error("DUPLICATE_ITEM_ERROR", "The specified item already exists in the keychain."),
                text(app.call(KEYCHAIN, "s2", "saveWithTouchID", "{\"key\":\"pin\",\"value\":\"9999\"}")));
        assertNull(prompt());
        // The update and the read each need their own successful match before they answer.
        app.service(KEYCHAIN, "u", "updateValue", "{\"key\":\"pin\",\"value\":\"9999\"}");
        fingerprints().authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        app.service(KEYCHAIN, "g1", "getValue", "{\"key\":\"pin\"}");
        fingerprints().authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals("[STATUS_OK {\"value\":\"9999\",\"STATUS_CODE\":\"1\",\"STATUS\":\"OK\"}]", app.answers("g1").toString());

        // Deleting a key that was never saved answers ITEM_NOT_FOUND_ERROR, and an operation name
        // the service does not handle answers OPERATION_NOT_FOUND.
        assertEquals(error("ITEM_NOT_FOUND_ERROR", "The specified item could not be found in the keychain."),
                text(app.call(KEYCHAIN, "d", "deleteValue", "{\"key\":\"card\"}")));
        assertEquals(error("OPERATION_NOT_FOUND", "The specified operation could not be handled."),
                text(app.call(KEYCHAIN, "x", "lockKeychain", "{}")));
    }
}

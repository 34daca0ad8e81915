package com.fenlenix.dynamicengine.fingerprint;

import static com.fenlenix.dynamicengine.storage.StorageTesting.answers;
import static com.fenlenix.dynamicengine.storage.StorageTesting.call;
import static com.fenlenix.dynamicengine.storage.StorageTesting.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.TextView;

import com.fenlenix.dynamicengine.R;
import com.fenlenix.testing.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.security.Security;
import java.time.Duration;

import bankserver.BankServer;
import keystore.AndroidKeyStoreProvider;

/** The keychain's prompt and the answers of the keychain operations that do not succeed. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintDialogTest {
    private static final String KEYCHAIN = "DEKeychainService";
    private BankServer server;
    private AppDriver app;

    @After
    public void stopServer() {
        server.stop();
        Security.removeProvider("AndroidKeyStore");
    }

    private static ShadowFingerprintManager fingerprints() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
    }

    private Fragment prompt() {
        return app.activity().getFragmentManager().findFragmentByTag("FINGERPRINT_DIALOG");
    }

    private static String error(String code, String message) {
        return "STATUS_ERROR {\"error\":{\"errorCode\":\"" + code + "\",\"errorMessage\":\"" + message + "\"}}";
    }

    @Test
    public void cancelledFailedAndRefusedKeychainCallsAreAnswered() throws Exception {
        Security.addProvider(new AndroidKeyStoreProvider());
        server = BankServer.start(0);
        app = new AppDriver().server(server.url()).start();

        assertEquals("STATUS_OK {\"touchIDAvailable\":false}", call(app, KEYCHAIN, "a0", "touchIDAvailable", "{}"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        fingerprints().setIsHardwareDetected(true);
        assertEquals("STATUS_OK {\"touchIDAvailable\":false}", call(app, KEYCHAIN, "a1", "touchIDAvailable", "{}"));
        fingerprints().setDefaultFingerprints(1);

        send(app, KEYCHAIN, "s0", "saveWithTouchID", "{\"key\":\"pin\",\"value\":\"1234\"}");
        assertEquals("Confirm fingerprint to continue", ((TextView) prompt().getView().findViewById(R.id.fingerprint_description)).getText().toString());
        prompt().getView().findViewById(R.id.cancel_button).performClick();
        AppDriver.idle();
        assertEquals("[" + error("USER_CANCELLED", "User canceled the operation.") + "]", answers(app, "s0").toString());
        assertNull(prompt());
        assertEquals(error("ITEM_NOT_FOUND_ERROR", "The specified item could not be found in the keychain."),
                call(app, KEYCHAIN, "g0", "getValue", "{\"key\":\"pin\"}"));

        send(app, KEYCHAIN, "s1", "saveWithTouchID", "{\"key\":\"pin\",\"value\":\"1234\"}");
        fingerprints().authenticationFails();
        AppDriver.idle();
        TextView status = prompt().getView().findViewById(R.id.fingerprint_status);
        assertEquals("Fingerprint not recognized. Try again", status.getText().toString());
        assertEquals(0, answers(app, "s1").size());
        fingerprints().authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals("[STATUS_OK {\"STATUS_CODE\":\"1\",\"STATUS\":\"OK\"}]", answers(app, "s1").toString());

        assertEquals(error("DUPLICATE_ITEM_ERROR", "The specified item already exists in the keychain."),
                call(app, KEYCHAIN, "s2", "saveWithTouchID", "{\"key\":\"pin\",\"value\":\"9999\"}"));
        assertNull(prompt());
        send(app, KEYCHAIN, "u", "updateValue", "{\"key\":\"pin\",\"value\":\"9999\"}");
        fingerprints().authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        send(app, KEYCHAIN, "g1", "getValue", "{\"key\":\"pin\"}");
        fingerprints().authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals("[STATUS_OK {\"value\":\"9999\",\"STATUS_CODE\":\"1\",\"STATUS\":\"OK\"}]", answers(app, "g1").toString());

        assertEquals(error("ITEM_NOT_FOUND_ERROR", "The specified item could not be found in the keychain."),
                call(app, KEYCHAIN, "d", "deleteValue", "{\"key\":\"card\"}"));
        assertEquals(error("OPERATION_NOT_FOUND", "The specified operation could not be handled."),
                call(app, KEYCHAIN, "x", "lockKeychain", "{}"));
    }
}

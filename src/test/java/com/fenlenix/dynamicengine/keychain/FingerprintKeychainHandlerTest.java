package com.fenlenix.dynamicengine.keychain;

import static com.fenlenix.dynamicengine.storage.StorageTesting.answers;
import static com.fenlenix.dynamicengine.storage.StorageTesting.call;
import static com.fenlenix.dynamicengine.storage.StorageTesting.send;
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

@RunWith(RobolectricTestRunner.class)
public class FingerprintKeychainHandlerTest {
    private BankServer server;

    @After
    public void stopServer() {
        server.stop();
        Security.removeProvider("AndroidKeyStore");
    }

    private static ShadowFingerprintManager fingerprints() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
    }

    @Test
    public void valueIsSavedReadAndDeletedBehindTheFingerprint() throws Exception {
        Security.addProvider(new AndroidKeyStoreProvider());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        fingerprints().setIsHardwareDetected(true);
        fingerprints().setDefaultFingerprints(1);
        server = BankServer.start(0);
        AppDriver app = new AppDriver().server(server.url()).start();

        assertEquals("STATUS_OK {\"touchIDAvailable\":true}", call(app, "DEKeychainService", "a", "touchIDAvailable", "{}"));

        send(app, "DEKeychainService", "s", "saveWithTouchID", "{\"key\":\"pin\",\"value\":\"1234\",\"prompt\":\"Confirm to save\"}");
        Fragment prompt = app.activity().getFragmentManager().findFragmentByTag("FINGERPRINT_DIALOG");
        assertEquals("Confirm to save", ((TextView) prompt.getView().findViewById(R.id.fingerprint_description)).getText().toString());
        fingerprints().authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300)); // the dialog shows the success, then closes
        assertNull(app.activity().getFragmentManager().findFragmentByTag("FINGERPRINT_DIALOG"));
        assertEquals("[STATUS_OK {\"STATUS_CODE\":\"1\",\"STATUS\":\"OK\"}]", answers(app, "s").toString());
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("DEPreferences", Context.MODE_PRIVATE).getString("pin", null);
        assertTrue(stored, stored != null && !stored.contains("1234"));

        send(app, "DEKeychainService", "g", "getValue", "{\"key\":\"pin\",\"prompt\":\"Confirm to read\"}");
        fingerprints().authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300)); // the dialog shows the success, then closes
        assertEquals("[STATUS_OK {\"value\":\"1234\",\"STATUS_CODE\":\"1\",\"STATUS\":\"OK\"}]", answers(app, "g").toString());

        assertEquals("STATUS_OK {\"OPERATION\":\"deleteValue\",\"KEY\":\"pin\",\"STATUS_CODE\":\"1\",\"STATUS\":\"OK\"}",
                call(app, "DEKeychainService", "d", "deleteValue", "{\"key\":\"pin\"}"));
        assertEquals("STATUS_ERROR {\"error\":{\"errorCode\":\"ITEM_NOT_FOUND_ERROR\",\"errorMessage\":\"The specified item could not be found in the keychain.\"}}",
                call(app, "DEKeychainService", "g2", "getValue", "{\"key\":\"pin\"}"));
    }
}

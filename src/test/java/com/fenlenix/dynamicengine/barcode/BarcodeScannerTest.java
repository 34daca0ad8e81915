/*
 * Tests the scanBarcode command from the page to the scanner activity and back: each helper starts
 * the app with one of the two scanners, sends the command, runs the started activity with a chosen
 * outcome and hands its result to the main activity. The answer is read as the last
 * Communicator.onBarcodeScanCompleted call the page got, so each case checks the JSON sent for one
 * outcome.
 */
package com.fenlenix.dynamicengine.barcode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenlenix.dynamicengine.R;
import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.testing.AppDriver;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {

    /**
     * Replaced by each start call, so a test can switch scanners midway.
     */
    private AppDriver app;

    /** Barcode scanning is switched on the way EngineStarter switches it off; zoom picks the testers' scanner. */
    private void start(boolean fake) {
        AppConfig.getInstance().setBarcodeScannerEnabled(true);
        AppConfig.getInstance().setFallbackBarcodeScanner(fake);
        app = new AppDriver().start();
    }

    private Intent scan(String... params) {
        app.command("scanBarcode", params);
        // The scan must be started for a result with request code 4.
        ShadowActivity.IntentForResult started = shadowOf(app.activity()).getNextStartedActivityForResult();
        assertEquals(4, started.requestCode);
        return started.intent;
    }

    /** The scanner app looks at a code (null: nothing) and its result goes back to the main activity. */
    private String scanned(Intent started, String code) {
        // Copied so the SCAN_RESULT extra lands only on the scanner's intent, not on the one later
        // matched by receiveResult.
        Intent seen = new Intent(started);
        if (code != null) {
            seen.putExtra("SCAN_RESULT", code);
        }
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, seen).setup().get();
        return answer(started, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    private String answer(Intent started, int code, Intent data) {
        // Delivers the result as if the started activity returned it, then idles so the page call
        // is made before it is read.
        shadowOf(app.activity()).receiveResult(started, code, data);
        AppDriver.idle();
        return app.last("Communicator.onBarcodeScanCompleted");
    }

    private String fake(Intent started, int outcome, String text) {
        // The spinner position picks the outcome and the text field the code; clicking the third
        // child of the field's parent makes the activity set its result.
        FakeBarcodeScannerActivity tester = Robolectric.buildActivity(FakeBarcodeScannerActivity.class, started).setup().get();
        ((Spinner) tester.findViewById(R.id.spinner)).setSelection(outcome);
        ((EditText) tester.findViewById(R.id.edit)).setText(text);
        ((android.view.ViewGroup) tester.findViewById(R.id.edit).getParent()).getChildAt(2).performClick();
        return answer(started, shadowOf(tester).getResultCode(), shadowOf(tester).getResultIntent());
    }

    @Test
    public void scanBarcodeSendsTheScannedCode() {
        // With the camera permission granted, the command starts CaptureActivity at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        start(false);
        Intent started = scan("640", "480");
        assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
        // The two command parameters arrive as SCAN_WIDTH and SCAN_HEIGHT.
        assertEquals(640, started.getIntExtra("SCAN_WIDTH", 0));
        assertEquals(480, started.getIntExtra("SCAN_HEIGHT", 0));
        assertEquals("Communicator.onBarcodeScanCompleted({\"text\":\"4006381333931\",\"result\":\"success\"})",
                scanned(started, "4006381333931"));
    }

    @Test
    public void testersScannerSendsTheChosenCode() {
        // No camera permission is granted here, yet the testers' scanner is still started.
        start(true);
        Intent started = scan();
        assertEquals(FakeBarcodeScannerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Communicator.onBarcodeScanCompleted({\"text\":\"abc\",\"result\":\"success\"})", fake(started, 0, "abc"));
    }

    @Test
    public void scansThatGiveNoCodeReportTheirOutcome() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        start(false);
        // A scanner that returns no code reports cancelled, while an unknown result code 7 with no
        // data gives an empty object.
        assertEquals("Communicator.onBarcodeScanCompleted({\"result\":\"cancelled\"})", scanned(scan(), null));
        assertEquals("Communicator.onBarcodeScanCompleted({})", answer(scan(), 7, null));

        start(true);
        // Spinner position 2 reports not_available and drops the typed text; a cancel from the
        // testers' scanner reads as cancelled too.
        assertEquals("Communicator.onBarcodeScanCompleted({\"result\":\"not_available\"})", fake(scan(), 2, "abc"));
        assertEquals("Communicator.onBarcodeScanCompleted({\"result\":\"cancelled\"})", answer(scan(), Activity.RESULT_CANCELED, null));
    }
}

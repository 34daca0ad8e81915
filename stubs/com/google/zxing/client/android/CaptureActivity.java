// Stand-in for the zxing scanner's CaptureActivity (a private fork, on no registry; it needs a
// camera). It scans nothing: it returns the code it is given in the SCAN_RESULT extra
// (RESULT_OK), or RESULT_CANCELED when it is given none.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {

    private static final String SCAN_RESULT = "SCAN_RESULT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String scanResult = getIntent().getStringExtra(SCAN_RESULT);
        if (scanResult != null) {
            setResult(RESULT_OK, new Intent().putExtra(SCAN_RESULT, scanResult));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}

// Stand-in for the ZBar scanner library's ZBarScannerActivity (a camera scanner, a device): finishes at once with no result.
package com.dm.zbar.android.scanner;

import android.app.Activity;
import android.os.Bundle;

/**
 * The camera scanner screen. There is no camera here, so it finishes at once with RESULT_CANCELED
 * and no code; the caller's own onActivityResult runs as it does when a scan is cancelled.
 */
public class ZBarScannerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}

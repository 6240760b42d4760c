/* Stand-in for the Play services code scanner, which runs inside Google Play services with the
   phone's camera. The code in front of the camera is the Java system property scanner.code:
   with it set the scan succeeds with that value, without it the scan is cancelled. */
package com.google.mlkit.vision.codescanner;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;

public final class GmsBarcodeScanning {
    private GmsBarcodeScanning() {}

    public static GmsBarcodeScanner getClient(Context context) {
        return () -> {
            String code = System.getProperty("scanner.code");
            return new Task<>(code == null ? null : new Barcode(code));
        };
    }
}

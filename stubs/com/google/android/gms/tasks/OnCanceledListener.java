/* Stand-in for the Play services code scanner, which runs inside Google Play services with the
   phone's camera. The code in front of the camera is the Java system property scanner.code:
   with it set the scan succeeds with that value, without it the scan is cancelled. */
package com.google.android.gms.tasks;

public interface OnCanceledListener {
    void onCanceled();
}

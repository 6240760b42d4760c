/*
 * Checks that the billing and barcode-scanning bridge calls each end in one NativeCb.mail callback
 * carrying the call's id, a success flag and a text. The BillingClient on the classpath owns no
 * purchase and cancels every purchase flow, so the status is "unpaid" and buying fails. The scan
 * result follows the scanner.code system property and the camera permission.
 */
package com.jalneno.invoices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** Billing and the barcode scanner, on their stand-ins. */
public class PlayServicesTest extends AppTest {

    @Test public void billingAnswersUnpaid() throws Exception {
        // "unpaid" follows from queryPurchasesAsync answering OK with an empty list.
        call("billingStatus", "b1");
        assertEquals("NativeCb.mail(\"b1\",true,\"unpaid\")", awaitJs("NativeCb.mail"));
        // launchBillingFlow calls the listener at once with USER_CANCELED and no purchases, so the
        // callback carries false and the cancel text.
        call("billingBuy", "b2", "subs");
        assertEquals("NativeCb.mail(\"b2\",false,\"The purchase was cancelled.\")", awaitJs("NativeCb.mail"));
    }

    @Test public void scanBarcode() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // GmsBarcodeScanning reads scanner.code on each scan; when it is set, the Task holds a
        // Barcode with that raw value and only the success listener fires.
        System.setProperty("scanner.code", "4006381333931");
        try {
            call("scanBarcode", "c1");
            assertEquals("NativeCb.mail(\"c1\",true,\"4006381333931\")", awaitJs("NativeCb.mail"));
        } finally {
            // Cleared in finally so a failed assert cannot leave it set; the c2 scan depends on it
            // being absent.
            System.clearProperty("scanner.code");
        }
        // With no property the Task result is null, so only the cancel listener fires.
        call("scanBarcode", "c2");
        assertEquals("NativeCb.mail(\"c2\",false,\"Scan cancelled.\")", awaitJs("NativeCb.mail"));
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        call("scanBarcode", "c3");
        // The activity is handed the refusal directly, as the permission dialog would; only the
        // start of the message is checked below.
        activity.onRequestPermissionsResult(21, new String[]{ Manifest.permission.CAMERA },
                new int[]{ PackageManager.PERMISSION_DENIED });
        assertTrue(awaitJs("NativeCb.mail").startsWith("NativeCb.mail(\"c3\",false,\"Camera permission was not allowed"));
    }
}

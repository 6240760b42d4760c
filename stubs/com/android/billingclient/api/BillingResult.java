/* Stand-in for a part of the Google Play Billing Library, which is served only as an AAR and
   needs the Play Store. It answers unpaid: see BillingClient. */
package com.android.billingclient.api;

public final class BillingResult {
    private final int code;

    BillingResult(int code) { this.code = code; }

    public int getResponseCode() { return code; }
}

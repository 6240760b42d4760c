/* Stand-in for a part of the Google Play Billing Library, which is served only as an AAR and
   needs the Play Store. It answers unpaid: see BillingClient. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}

/* Stand-in for a part of the Google Play Billing Library, which is served only as an AAR and
   needs the Play Store. It answers unpaid: see BillingClient. */
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        public Builder setPurchaseToken(String token) { return this; }
        public AcknowledgePurchaseParams build() { return new AcknowledgePurchaseParams(); }
    }
}

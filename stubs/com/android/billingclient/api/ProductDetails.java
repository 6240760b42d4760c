/* Stand-in for a part of the Google Play Billing Library, which is served only as an AAR and
   needs the Play Store. It answers unpaid: see BillingClient. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    private final String id, type;

    ProductDetails(String id, String type) { this.id = id; this.type = type; }

    /** A subscription's offers; null for a product bought once. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return BillingClient.ProductType.SUBS.equals(type)
                ? Collections.singletonList(new SubscriptionOfferDetails(id + ":base")) : null;
    }

    public static final class SubscriptionOfferDetails {
        private final String token;

        SubscriptionOfferDetails(String token) { this.token = token; }

        public String getOfferToken() { return token; }
    }
}

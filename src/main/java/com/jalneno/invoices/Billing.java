/*
 * Reports whether the app's Play product is owned, and runs its purchase flow, answering the page
 * through Callback with the page's request id. Each request first connects through connected,
 * which answers UNAVAILABLE if setup fails. status chains a query for one-time purchases into a
 * query for subscriptions. buy loads the product's details, keeps the id in buyId and launches the
 * flow, and onPurchasesUpdated answers that id when the flow ends. Only one buyId is held, so a
 * second buy started before the first ends takes over its answer.
 */
package com.jalneno.invoices;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

/** Whether the app is paid for, and buying it, through Google Play. */
final class Billing implements PurchasesUpdatedListener {
    /** The app, bought once. */
    static final String PRODUCT_INAPP = "invoices_pro";
    /** The app, as a subscription. */
    static final String PRODUCT_SUBS = "invoices_pro_subscription";

    /**
     * Sent whenever connecting, querying purchases or loading product details fails.
     */
    private static final String UNAVAILABLE =
            "Google Play billing is not available right now. Please try again later.";

    /** The answer to the page: ok, and "paid", "unpaid" or a sentence for the person. */
    interface Callback { void answer(String id, boolean ok, String value); }

    private final Activity activity;
    private final Callback callback;
    /**
     * Built once with this object as listener, so every purchase flow ends in onPurchasesUpdated.
     */
    private final BillingClient client;
    /** The page's id for the purchase flow that is open, if one is. */
    private String buyId;

    Billing(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
        // The library requires enablePendingPurchases before build. A pending purchase is not
        // PURCHASED, so ours rejects it and the flow is answered as not gone through.
        client = BillingClient.newBuilder(activity).setListener(this)
                .enablePendingPurchases().build();
    }

    /**
     * Starts a connection for every request rather than keeping one open, then runs the next step
     * or answers false with UNAVAILABLE.
     */
    private void connected(String id, Runnable then) {
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult r) {
                if (r.getResponseCode() == BillingResponseCode.OK) then.run();
                else callback.answer(id, false, UNAVAILABLE);
            }
            // Nothing is answered on a later disconnect; a query already sent reports its own
            // result code.
            @Override public void onBillingServiceDisconnected() {}
        });
    }

    /**
     * Counts only completed purchases of one of the two products; pending ones and other products
     * are ignored.
     */
    private static boolean ours(Purchase p) {
        return p.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                && (p.getProducts().contains(PRODUCT_INAPP) || p.getProducts().contains(PRODUCT_SUBS));
    }

    /** Answers "paid" when either product is owned, else "unpaid". */
    void status(String id) {
        // One-time purchases are checked first and subscriptions only when none matches. If only a
        // subscription is owned, the INAPP query finds nothing, runs the SUBS query, and that
        // answers "paid".
        connected(id, () -> owned(id, ProductType.INAPP,
                () -> owned(id, ProductType.SUBS, () -> callback.answer(id, true, "unpaid"))));
    }

    /**
     * Answers "paid" at the first matching purchase and stops; runs otherwise only when none
     * matches. A non-OK result ends the whole chain with UNAVAILABLE.
     */
    private void owned(String id, String type, Runnable otherwise) {
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(),
                (r, purchases) -> {
                    if (r.getResponseCode() != BillingResponseCode.OK) {
                        callback.answer(id, false, UNAVAILABLE);
                        return;
                    }
                    for (Purchase p : purchases)
                        if (ours(p)) { callback.answer(id, true, "paid"); return; }
                    otherwise.run();
                });
    }

    /** Buys the product of {@code type}: ProductType.INAPP or ProductType.SUBS. */
    void buy(String id, String type) {
        // Any type other than SUBS, null included, buys the one-time product.
        boolean subs = ProductType.SUBS.equals(type);
        QueryProductDetailsParams query = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(subs ? PRODUCT_SUBS : PRODUCT_INAPP)
                        .setProductType(subs ? ProductType.SUBS : ProductType.INAPP).build()))
                .build();
        connected(id, () -> client.queryProductDetailsAsync(query, (r, details) -> {
            // An empty list, as for a product unknown to Play, is answered like a failed query.
            if (r.getResponseCode() != BillingResponseCode.OK || details.isEmpty()) {
                callback.answer(id, false, UNAVAILABLE);
                return;
            }
            ProductDetails d = details.get(0);
            BillingFlowParams.ProductDetailsParams.Builder item =
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(d);
            // A subscription is bought through one of its offers.
            if (d.getSubscriptionOfferDetails() != null)
                item.setOfferToken(d.getSubscriptionOfferDetails().get(0).getOfferToken());
            // Set before launching, so the listener can find the id even if it runs before
            // launchBillingFlow returns.
            buyId = id;
            BillingResult launched = client.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(item.build())).build());
            // Answers only while buyId still holds this id, so the page is not answered twice when
            // onPurchasesUpdated has already taken it.
            if (launched.getResponseCode() != BillingResponseCode.OK && id.equals(buyId)) {
                buyId = null;
                callback.answer(id, false, "The purchase could not be started.");
            }
        }));
    }

    /** The end of the purchase flow. */
    @Override public void onPurchasesUpdated(BillingResult r, List<Purchase> purchases) {
        // Taken and cleared first, so each flow is answered once; an update with no open flow is
        // dropped.
        String id = buyId;
        buyId = null;
        if (id == null) return;
        // purchases can be null even with an OK code.
        if (r.getResponseCode() == BillingResponseCode.OK && purchases != null) {
            for (Purchase p : purchases) {
                if (!ours(p)) continue;
                // Play refunds a purchase that is not acknowledged within three days.
                if (!p.isAcknowledged())
                    client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(p.getPurchaseToken()).build(), ack -> {});
                // Answers "paid" without waiting for the acknowledgement, whose result is ignored.
                callback.answer(id, true, "paid");
                return;
            }
        }
        // A failed code, or an OK code with no completed purchase of ours, ends here; only
        // USER_CANCELED gets its own sentence.
        callback.answer(id, false, r.getResponseCode() == BillingResponseCode.USER_CANCELED
                ? "The purchase was cancelled." : "The purchase did not go through.");
    }
}

/* Stand-in for a part of the Google Play Billing Library, which is served only as an AAR and
   needs the Play Store. It answers unpaid: see BillingClient. */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A purchase, read from Play's JSON record of it. */
public class Purchase {
    public interface PurchaseState { int PURCHASED = 1; }

    private final JSONObject json;

    public Purchase(String json, String signature) throws JSONException {
        this.json = new JSONObject(json);
    }

    public List<String> getProducts() {
        List<String> ids = new ArrayList<>();
        JSONArray a = json.optJSONArray("productIds");
        for (int i = 0; a != null && i < a.length(); i++) ids.add(a.optString(i));
        return ids;
    }

    public int getPurchaseState() { return json.optInt("purchaseState"); }

    public boolean isAcknowledged() { return json.optBoolean("acknowledged"); }

    public String getPurchaseToken() { return json.optString("purchaseToken"); }
}

// Stand-in for com.android.billingclient.api.Purchase (Google Play Billing Library): an owned sku,
// described by its purchase JSON. The stand-in's purchases are unsigned (empty signature).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final String originalJson;
    private final JSONObject json;

    Purchase(String packageName, String sku) {
        try {
            json = new JSONObject()
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseToken", "token-" + sku);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        originalJson = json.toString();
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return "";
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}

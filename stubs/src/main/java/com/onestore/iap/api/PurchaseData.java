// Stand-in for the ONE store IAP SDK (v17)'s PurchaseData: one purchase, with its raw JSON and signature.
package com.onestore.iap.api;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseData {
    private final String orderId;
    private final String packageName;
    private final String productId;
    private final long purchaseTime;
    private final String purchaseId;
    private final String developerPayload;

    public PurchaseData(String orderId, String packageName, String productId, long purchaseTime, String purchaseId,
                        String developerPayload) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.productId = productId;
        this.purchaseTime = purchaseTime;
        this.purchaseId = purchaseId;
        this.developerPayload = developerPayload;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getProductId() {
        return productId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    /** The purchase as JSON, the text the signature would cover. */
    public String getPurchaseData() {
        try {
            // Unlike the real SDK, which returns the JSON text the store sent, this rebuilds it
            // from the fields on each call, and org.json's put leaves out any null field.
            return new JSONObject().put("orderId", orderId).put("packageName", packageName)
                    .put("productId", productId).put("purchaseTime", purchaseTime).put("purchaseId", purchaseId)
                    .put("developerPayload", developerPayload).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stand-in store has no signing key. */
    public String getSignature() {
        return "";
    }
}

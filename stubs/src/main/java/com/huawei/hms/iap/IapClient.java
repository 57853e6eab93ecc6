// Stand-in for HMS IAP's IapClient: a store with none of this app's products; a product is listed and its payment completes only for a purchase a test put in place with setTestPurchase.
package com.huawei.hms.iap;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class IapClient {
    public static final class PriceType {
        public static final int IN_APP_CONSUMABLE = 0;
        public static final int IN_APP_SUBSCRIPTION = 2;

        private PriceType() {
        }
    }

    private static final String EXTRA_RETURN_CODE = "returnCode";
    private static final String EXTRA_ERR_MSG = "errMsg";
    private static final String EXTRA_PURCHASE_DATA = "inAppPurchaseData";
    private static final String EXTRA_SIGNATURE = "inAppDataSignature";

    /** Owned purchases (their purchase data JSON) by purchase token. */
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();

    IapClient() {
    }

    /**
     * Test hook: the user owns productId, until it is consumed; replaces what an earlier call put in
     * place. A null productId leaves nothing owned.
     */
    public static synchronized void setTestPurchase(String productId, int priceType) {
        owned.clear();
        if (productId == null) {
            return;
        }
        try {
            String token = UUID.randomUUID().toString();
            standin.server.StoreLedger.record(token);
            owned.put(token, new JSONObject().put("productId", productId).put("priceType", priceType)
                    .put("purchaseToken", token));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Always ready here; the real call can fail, for one as ORDER_HWID_NOT_LOGIN when no Huawei ID
     * is signed in.
     */
    public Task<IsEnvReadyResult> isEnvReady() {
        return Task.forResult(new IsEnvReadyResult(0, null, null));
    }

    /** The store has none of this app's products but the ones a test's purchase put in place. */
    public synchronized Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        List<ProductInfo> list = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            if (purchase.optInt("priceType") == req.getPriceType() && req.getProductIds().contains(purchase.optString("productId"))) {
                // Entries hold only the id and price type; the real ProductInfo also gives a
                // price, name and description.
                list.add(new ProductInfo(purchase.optString("productId"), req.getPriceType()));
            }
        }
        return Task.forResult(new ProductInfoResult(list));
    }

    /** For a purchase a test put in place, the status's resolution is the payment screen, which answers with it. */
    public synchronized Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        for (JSONObject purchase : owned.values()) {
            if (purchase.optString("productId").equals(req.getProductId())) {
                Intent payment = new Intent("com.huawei.hms.iap.PAYMENT")
                        .putExtra(EXTRA_RETURN_CODE, OrderStatusCode.ORDER_STATE_SUCCESS)
                        .putExtra(EXTRA_ERR_MSG, "success")
                        .putExtra(EXTRA_PURCHASE_DATA, withPayload(purchase, req.getDeveloperPayload()))
                        .putExtra(EXTRA_SIGNATURE, "");
                return Task.forResult(new PurchaseIntentResult(
                        new Status(OrderStatusCode.ORDER_STATE_SUCCESS, "payment screen", payment)));
            }
        }
        return Task.forException(new IapApiException(
                new Status(OrderStatusCode.ORDER_PRODUCT_NOT_FOUND, "product not found: " + req.getProductId(), null)));
    }

    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent intent) {
        return new PurchaseResultInfo(
                intent.getIntExtra(EXTRA_RETURN_CODE, OrderStatusCode.ORDER_STATE_FAILED),
                intent.getStringExtra(EXTRA_ERR_MSG),
                intent.getStringExtra(EXTRA_PURCHASE_DATA),
                intent.getStringExtra(EXTRA_SIGNATURE));
    }

    /** All owned purchases of the requested price type, on one page. */
    public synchronized Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        List<String> items = new ArrayList<>();
        List<String> data = new ArrayList<>();
        List<String> signatures = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            if (purchase.optInt("priceType") == req.getPriceType()) {
                items.add(purchase.optString("productId"));
                data.add(purchase.toString());
                signatures.add("");
            }
        }
        // The request's continuation token is ignored and none is returned, where the real store
        // may page its answer.
        return Task.forResult(new OwnedPurchasesResult(items, data, signatures, null));
    }

    public synchronized Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        if (owned.remove(req.getPurchaseToken()) == null) {
            return Task.forException(new IapApiException(
                    new Status(OrderStatusCode.ORDER_PRODUCT_NOT_OWNED, "not owned", null)));
        }
        return Task.forResult(new ConsumeOwnedPurchaseResult(OrderStatusCode.ORDER_STATE_SUCCESS, "success",
                new Status(OrderStatusCode.ORDER_STATE_SUCCESS, "success", null)));
    }

    private static String withPayload(JSONObject purchase, String developerPayload) {
        try {
            return new JSONObject(purchase.toString()).put("developerPayload", developerPayload).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

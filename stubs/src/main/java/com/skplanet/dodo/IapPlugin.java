// Stand-in for SK planet's IAP plugin (dodo): a store with none of this app's products; a payment completes only when a test put it in place with setTestPurchase.
package com.skplanet.dodo;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.skplanet.dodo.helper.PaymentParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class IapPlugin {
    public interface RequestCallback {
        void onResponse(IapResponse response);

        void onError(String requestId, String errorCode, String errorMessage);
    }

    private static final String SUCCESS = "0000";
    private static final String PURCHASE_CANCELED = "9100";
    private static final String PURCHASED = "PH00";

    /** Product ids a test put in place and the user has not paid for yet. */
    private static final List<String> purchasable = new ArrayList<>();
    /** Product ids paid for. */
    private static final List<String> bought = new ArrayList<>();

    private IapPlugin() {
    }

    /**
     * Test hook: the next payment for productId completes; replaces what an earlier call put in
     * place, paid items included. A null productId leaves nothing to pay for or paid.
     */
    public static synchronized void setTestPurchase(String productId) {
        purchasable.clear();
        bought.clear();
        if (productId != null) {
            purchasable.add(productId);
        }
    }

    public static IapPlugin getPlugin(Activity activity, String mode) {
        return new IapPlugin();
    }

    public void exit() {
    }

    /** The store has none of this app's products. */
    public String sendCommandProductInfo(RequestCallback callback, ProcessType processType, String appId) {
        return answer(callback, SUCCESS, "", new JSONArray());
    }

    public String sendCommandPurchaseHistory(RequestCallback callback, ProcessType processType, String appId,
                                             String[] productIds) {
        JSONArray products = new JSONArray();
        synchronized (IapPlugin.class) {
            for (String id : Arrays.asList(productIds)) {
                if (bought.contains(id)) {
                    products.put(product(id));
                }
            }
        }
        return answer(callback, SUCCESS, "", products);
    }

    public String sendPaymentRequest(RequestCallback callback, PaymentParams params) {
        String id = params.getProductId();
        boolean paid;
        synchronized (IapPlugin.class) {
            paid = purchasable.remove(id);
            if (paid) {
                bought.add(id);
            }
        }
        if (!paid) {
            return answer(callback, PURCHASE_CANCELED, "Payment canceled", new JSONArray());
        }
        // The sale's transaction id, which the billing server finds in the store's record.
        String tid = UUID.randomUUID().toString();
        standin.server.StoreLedger.record(tid);
        JSONObject sold = product(id);
        try {
            sold.put("tid", tid);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return answer(callback, SUCCESS, "", new JSONArray().put(sold));
    }

    private static JSONObject product(String id) {
        try {
            return new JSONObject().put("id", id).put("kind", "non-consumable")
                    .put("status", new JSONObject().put("code", PURCHASED).put("message", "purchased"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers on the main thread, after the request id is returned. */
    private static String answer(RequestCallback callback, String code, String message, JSONArray products) {
        String requestId = UUID.randomUUID().toString();
        String content;
        try {
            content = new JSONObject().put("result",
                    new JSONObject().put("code", code).put("message", message).put("product", products)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onResponse(new IapResponse(content)));
        return requestId;
    }
}

// Stand-in for the Samsung IAP library's IapHelper: a store with none of this app's products; a product is listed and its payment completes only for a purchase a test put in place with setTestPurchase.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class IapHelper {
    public static final String PRODUCT_TYPE_ITEM = "item";
    public static final String PRODUCT_TYPE_SUBSCRIPTION = "subscription";
    public static final String PRODUCT_TYPE_ALL = "all";
    public static final int IAP_ERROR_NONE = 0;
    private static final int PAYMENT_NOT_COMPLETED = 1;
    private static final int CONSUME_NOT_OWNED = 1;

    private static IapHelper instance;
    /** Owned purchases as the store's JSON strings, by purchase id. */
    private static final Map<String, String> owned = new LinkedHashMap<>();

    private IapHelper() {
    }

    /**
     * Test hook: the user owns itemId (a consumable "item" or a "subscription"), until it is
     * consumed; replaces what an earlier call put in place. A null itemId leaves nothing owned.
     */
    public static synchronized void setTestPurchase(String itemId, String type) {
        owned.clear();
        if (itemId == null) {
            return;
        }
        try {
            String purchaseId = UUID.randomUUID().toString();
            standin.server.StoreLedger.record(purchaseId);
            owned.put(purchaseId, new JSONObject().put("mItemId", itemId).put("mType", type)
                    .put("mPurchaseId", purchaseId)
                    .put("mConsumableYN", PRODUCT_TYPE_ITEM.equals(type) ? "Y" : "N").toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static synchronized IapHelper getInstance(Context context) {
        if (instance == null) {
            instance = new IapHelper();
        }
        return instance;
    }

    /** The stand-in store shows no dialogs. */
    public void setShowErrorDialog(boolean show) {
    }

    /**
     * The mode is ignored here; the Samsung library uses it to choose test or real payments, while
     * every result in this stub comes from setTestPurchase.
     */
    public void setOperationMode(HelperDefine.OperationMode mode) {
    }

    /** The store has none of this app's products but the items a test's purchase put in place, with no name or price. */
    public void getProductsDetails(String productIds, OnGetProductsDetailsListener listener) {
        ArrayList<ProductVo> list = new ArrayList<>();
        synchronized (IapHelper.class) {
            for (String json : owned.values()) {
                ProductVo vo = new ProductVo(json);
                if (Arrays.asList(productIds.split(",")).contains(vo.getItemId())) {
                    list.add(vo);
                }
            }
        }
        post(() -> listener.onGetProducts(new ErrorVo(), list));
    }

    public boolean startPayment(String itemId, String passThroughParam, OnPaymentListener listener) {
        return startPayment(itemId, passThroughParam, true, listener);
    }

    public boolean startPayment(String itemId, String passThroughParam, boolean showSuccessDialog,
                                OnPaymentListener listener) {
        String json = null;
        synchronized (IapHelper.class) {
            for (String purchase : owned.values()) {
                if (itemId.equals(new PurchaseVo(purchase).getItemId())) {
                    json = purchase;
                    break;
                }
            }
        }
        ErrorVo error = new ErrorVo();
        PurchaseVo purchase = null;
        if (json == null) {
            error.setError(PAYMENT_NOT_COMPLETED, "Payment was not completed");
        } else {
            purchase = new PurchaseVo(json);
        }
        PurchaseVo result = purchase;
        post(() -> listener.onPayment(error, result));
        return true;
    }

    public boolean getOwnedList(String productType, OnGetOwnedListListener listener) {
        ArrayList<OwnedProductVo> list = new ArrayList<>();
        synchronized (IapHelper.class) {
            for (String json : owned.values()) {
                OwnedProductVo vo = new OwnedProductVo(json);
                if (PRODUCT_TYPE_ALL.equals(productType) || productType.equals(vo.getType())) {
                    list.add(vo);
                }
            }
        }
        post(() -> listener.onGetOwnedProducts(new ErrorVo(), list));
        return true;
    }

    /** purchaseIds is a comma-separated list; each owned consumable is consumed, anything else fails. */
    public boolean consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener listener) {
        ArrayList<ConsumeVo> results = new ArrayList<>();
        synchronized (IapHelper.class) {
            for (String purchaseId : purchaseIds.split(",")) {
                String json = owned.get(purchaseId);
                if (json != null && new PurchaseVo(json).getIsConsumable()) {
                    owned.remove(purchaseId);
                    results.add(new ConsumeVo(purchaseId, 0, "success"));
                } else {
                    results.add(new ConsumeVo(purchaseId, CONSUME_NOT_OWNED, "not owned"));
                }
            }
        }
        post(() -> listener.onConsumePurchasedItems(new ErrorVo(), results));
        return true;
    }

    public void dispose() {
        synchronized (IapHelper.class) {
            instance = null;
        }
    }

    /** Results reach the listener on the main thread, after the call returns. */
    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}

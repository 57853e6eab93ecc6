// Stand-in for the ONE store IAP SDK (v17)'s PurchaseClient: a store with none of this app's products; a product is on sale and its purchase completes only when a test put it in place with setTestPurchase.
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PurchaseClient {
    public interface ErrorListener {
        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface ServiceConnectionListener {
        void onConnected();

        void onDisconnected();

        void onErrorNeedUpdateException();
    }

    public interface BillingSupportedListener extends ErrorListener {
        void onSuccess();
    }

    public interface LoginFlowListener extends ErrorListener {
        void onSuccess();
    }

    public interface PurchaseFlowListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface ConsumeListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface QueryProductsListener extends ErrorListener {
        void onSuccess(List<ProductDetail> productDetails);
    }

    public interface QueryPurchaseListener extends ErrorListener {
        void onSuccess(List<PurchaseData> purchaseDataList, String productType);
    }

    /** Product ids a test put in place and the user has not bought yet. */
    private static final List<String> purchasable = new ArrayList<>();
    /** Bought and not consumed, by purchase id. */
    private static final Map<String, PurchaseData> owned = new LinkedHashMap<>();

    private final Context context;

    /**
     * The license key is ignored here; the real client verifies purchase signatures with it.
     */
    public PurchaseClient(Context context, String licenseKey) {
        this.context = context;
    }

    /**
     * Test hook: the next purchase of productId completes; replaces what an earlier call put in
     * place, bought items included. A null productId leaves nothing to buy or owned.
     */
    public static synchronized void setTestPurchase(String productId) {
        purchasable.clear();
        owned.clear();
        if (productId != null) {
            purchasable.add(productId);
        }
    }

    /** Nothing to install or update: the stand-in store is always present. */
    public static void launchUpdateOrInstallFlow(Activity activity) {
    }

    /**
     * Always connects here; the real client reports onErrorNeedUpdateException when the ONE store
     * service is missing or outdated.
     */
    public void connect(ServiceConnectionListener listener) {
        post(listener::onConnected);
    }

    public void terminate() {
    }

    public void isBillingSupportedAsync(int apiVersion, BillingSupportedListener listener) {
        post(listener::onSuccess);
    }

    /** There is no store account to sign in to. */
    public boolean launchLoginFlowAsync(int apiVersion, Activity activity, int requestCode, LoginFlowListener listener) {
        post(() -> listener.onError(IapResult.RESULT_USER_CANCELED));
        return true;
    }

    /** The store has none of this app's products but the one a test put on sale. */
    public void queryProductsAsync(int apiVersion, ArrayList<String> productIds, String productType,
                                   QueryProductsListener listener) {
        // Only a product a test put on sale is listed (at a price in won).
        ArrayList<ProductDetail> details = new ArrayList<>();
        synchronized (PurchaseClient.class) {
            for (String id : productIds) {
                if (purchasable.contains(id)) {
                    details.add(new ProductDetail(id, "1000", id, productType));
                }
            }
        }
        post(() -> listener.onSuccess(details));
    }

    /**
     * productType filters nothing here; every owned purchase is listed, where the store lists only
     * that type's.
     */
    public void queryPurchasesAsync(int apiVersion, String productType, QueryPurchaseListener listener) {
        List<PurchaseData> list;
        synchronized (PurchaseClient.class) {
            list = new ArrayList<>(owned.values());
        }
        post(() -> listener.onSuccess(list, productType));
    }

    /** Completes for a product a test put in place; otherwise the user leaves the payment screen. */
    public boolean launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId,
                                           String productName, String productType, String developerPayload,
                                           String gameUserId, boolean promotionApplicable,
                                           PurchaseFlowListener listener) {
        PurchaseData bought = null;
        synchronized (PurchaseClient.class) {
            if (purchasable.remove(productId)) {
                String purchaseId = UUID.randomUUID().toString();
                bought = new PurchaseData(UUID.randomUUID().toString(), context.getPackageName(), productId,
                        System.currentTimeMillis(), purchaseId, developerPayload);
                owned.put(purchaseId, bought);
                standin.server.StoreLedger.record(purchaseId);
            }
        }
        PurchaseData result = bought;
        post(() -> {
            if (result != null) {
                listener.onSuccess(result);
            } else {
                listener.onError(IapResult.RESULT_USER_CANCELED);
            }
        });
        return true;
    }

    /** The purchase flow answers its listener directly, so no payment screen result is pending. */
    public boolean handlePurchaseData(Intent data) {
        return false;
    }

    public void consumeAsync(int apiVersion, PurchaseData purchaseData, ConsumeListener listener) {
        boolean consumed;
        synchronized (PurchaseClient.class) {
            consumed = owned.remove(purchaseData.getPurchaseId()) != null;
        }
        post(() -> {
            if (consumed) {
                listener.onSuccess(purchaseData);
            } else {
                listener.onError(IapResult.RESULT_ITEM_NOT_OWNED);
            }
        });
    }

    /** Results reach the listener on the main thread, after the call returns. */
    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}

// Stand-in for the Amazon Appstore SDK's PurchasingService: a store with no customer signed in and none of this app's products; only a test's setTestPurchase gives it a customer who owns an item, which it then lists.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {
    public static final boolean IS_SANDBOX_MODE = false;

    private static PurchasingListener listener;
    /** The signed-in customer; null until a test puts a purchase in place. */
    private static UserData customer;
    /** Receipts the customer owns and the app has not fulfilled yet, by receipt id. */
    private static final Map<String, Receipt> owned = new LinkedHashMap<>();

    private PurchasingService() {
    }

    /**
     * Test hook: signs user in as the customer, who owns one unfulfilled receipt for sku (none when
     * sku is null); replaces what an earlier call put in place. A null user signs out.
     */
    public static synchronized void setTestPurchase(UserData user, String sku) {
        customer = user;
        owned.clear();
        if (user != null && sku != null) {
            Receipt receipt = new Receipt(UUID.randomUUID().toString(), sku, false);
            owned.put(receipt.getReceiptId(), receipt);
            standin.server.StoreLedger.record(receipt.getReceiptId());
        }
    }

    /**
     * Unlike the Amazon SDK, this stub ignores the context.
     */
    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static synchronized RequestId getUserData() {
        RequestId requestId = new RequestId();
        UserDataResponse response = customer == null
                ? new UserDataResponse(requestId, UserDataResponse.RequestStatus.FAILED, noCustomer())
                : new UserDataResponse(requestId, UserDataResponse.RequestStatus.SUCCESSFUL, customer);
        post(l -> l.onUserDataResponse(response));
        return requestId;
    }

    /** Only a SKU a test's purchase put in place is listed; every other SKU comes back unavailable. */
    public static synchronized RequestId getProductData(Set<String> skus) {
        RequestId requestId = new RequestId();
        Map<String, Product> products = new HashMap<>();
        Set<String> unavailable = new HashSet<>(skus);
        for (Receipt r : owned.values()) {
            if (unavailable.remove(r.getSku())) {
                products.put(r.getSku(), new Product(r.getSku(), "$0.99", r.getSku(), ""));
            }
        }
        ProductDataResponse response = new ProductDataResponse(requestId,
                ProductDataResponse.RequestStatus.SUCCESSFUL, products, unavailable);
        post(l -> l.onProductDataResponse(response));
        return requestId;
    }

    public static synchronized RequestId purchase(String sku) {
        RequestId requestId = new RequestId();
        Receipt receipt = null;
        for (Receipt r : owned.values()) {
            if (r.getSku().equals(sku)) {
                receipt = r;
                break;
            }
        }
        PurchaseResponse response;
        if (customer == null) {
            response = new PurchaseResponse(requestId, noCustomer(), null, PurchaseResponse.RequestStatus.FAILED);
        } else if (receipt == null) {
            response = new PurchaseResponse(requestId, customer, null, PurchaseResponse.RequestStatus.INVALID_SKU);
        } else {
            response = new PurchaseResponse(requestId, customer, receipt, PurchaseResponse.RequestStatus.SUCCESSFUL);
        }
        post(l -> l.onPurchaseResponse(response));
        return requestId;
    }

    /**
     * The reset flag is ignored: every owned, unfulfilled receipt comes back, with hasMore false,
     * whereas the Amazon SDK returns the full history only when reset is true.
     */
    public static synchronized RequestId getPurchaseUpdates(boolean reset) {
        RequestId requestId = new RequestId();
        PurchaseUpdatesResponse response = customer == null
                ? new PurchaseUpdatesResponse(requestId, PurchaseUpdatesResponse.RequestStatus.FAILED, noCustomer(),
                        new ArrayList<>(), false)
                : new PurchaseUpdatesResponse(requestId, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, customer,
                        new ArrayList<>(owned.values()), false);
        post(l -> l.onPurchaseUpdatesResponse(response));
        return requestId;
    }

    /** A fulfilled receipt is no longer returned by getPurchaseUpdates. */
    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED) {
            owned.remove(receiptId);
        }
    }

    private static UserData noCustomer() {
        return new UserData(null, null);
    }

    private interface Call {
        void on(PurchasingListener l);
    }

    /** Responses reach the registered listener on the main thread, after the request returns. */
    private static void post(Call call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            PurchasingListener l = listener;
            if (l != null) {
                call.on(l);
            }
        });
    }
}

/*
 * Forwards each call of the native game to the IAPV4 singleton with a listener built around the
 * caller's callback pointer, then turns the listener's answer into JSON and posts it back through
 * the view's event queue. resultJson gives every answer the same iapResult object plus one named
 * field; the product listener adds a balance beside it, and transactionMultiFinish builds its own
 * object of two arrays. jniInitialize runs in the constructor, so native setup is done before any
 * call, and a zero callback pointer gets no answer.
 */
package com.daldavel.module.inappv4;

import com.daldavel.module.view.SurfaceViewWrapper;
import com.galvivo.IAPV4;
import com.galvivo.IAPV4.IAPV4BalanceInfoListener;
import com.galvivo.IAPV4.IAPV4CheckPromotePurchaseListener;
import com.galvivo.IAPV4.IAPV4MarketInfoListener;
import com.galvivo.IAPV4.IAPV4Product;
import com.galvivo.IAPV4.IAPV4ProductInfoListener;
import com.galvivo.IAPV4.IAPV4PurchaseListener;
import com.galvivo.IAPV4.IAPV4Receipt;
import com.galvivo.IAPV4.IAPV4RestoreListener;
import com.galvivo.IAPV4.IAPV4TransactionFinishListener;
import com.galvivo.IAPV4.IAPV4TransactionMultiFinishListener;
import com.galvivo.IAPV4.IAPV4Type;
import com.galvivo.ResultAPI;
import com.galvivo.analytics.logger.LoggerImpl;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridges Hive IAP v4 for the native game. Native code calls the public methods with the pointer
 * of its callback; each result goes back as JSON ({"iapResult":{result,errorCode,errorMessage}}
 * plus the call's data) to jniInAppV4Notifier on the view's event queue, the thread the game runs
 * on.
 */
public class InAppV4 {
    private static final String LOG_TAG = "InAppV4";

    /**
     * The only route back to native code: queueEvent runs each answer on the view's thread.
     */
    private final SurfaceViewWrapper viewEx;

    public InAppV4(SurfaceViewWrapper viewEx) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "InAppV4");
        this.viewEx = viewEx;
        // Called during construction, before any public method can be used.
        jniInitialize();
    }

    public void marketConnect(final long callback) {
        // Runs only on marketConnect, not on showMarketSelection.
        InAppV4Util.getInstance().setWechatPay();
        // marketConnect and showMarketSelection share marketInfoListener, so both answer with a
        // marketList.
        IAPV4.INSTANCE.marketConnect(marketInfoListener(callback));
    }

    public void showMarketSelection(final long callback) {
        IAPV4.INSTANCE.showMarketSelection(marketInfoListener(callback));
    }

    public void getProductInfo(final long callback) {
        IAPV4.INSTANCE.getProductInfo(productInfoListener(callback));
    }

    public void getSubscriptionProductInfo(final long callback) {
        IAPV4.INSTANCE.getSubscriptionProductInfo(productInfoListener(callback));
    }

    public void getMarketProductInfo(final String[] marketPids, final long callback) {
        // A null array is passed on as a null list rather than an empty one; otherwise the
        // fixed-size Arrays.asList view is copied into the ArrayList the API takes.
        ArrayList<String> pidList = marketPids == null ? null : new ArrayList<>(Arrays.asList(marketPids));
        IAPV4.INSTANCE.getMarketProductInfo(pidList, productInfoListener(callback));
    }

    public void purchase(final String marketPid, final String additionalInfo, final long callback) {
        // purchase and purchaseSubscriptionUpdate share purchaseListener, so both answer with a
        // receipt field.
        IAPV4.INSTANCE.purchase(marketPid, additionalInfo, purchaseListener(callback));
    }

    public void purchaseSubscriptionUpdate(final String marketPid, final String oldMarketPid, final String additionalInfo, final long callback) {
        IAPV4.INSTANCE.purchaseSubscriptionUpdate(marketPid, oldMarketPid, additionalInfo, purchaseListener(callback));
    }

    public void restore(final long callback) {
        // restore and restoreSubscription share restoreListener, so both answer with a
        // receiptList.
        IAPV4.INSTANCE.restore(restoreListener(callback));
    }

    public void restoreSubscription(final long callback) {
        IAPV4.INSTANCE.restoreSubscription(restoreListener(callback));
    }

    public void transactionFinish(final String marketPid, final long callback) {
        IAPV4.INSTANCE.transactionFinish(marketPid, new IAPV4TransactionFinishListener() {
            @Override
            public void onIAPV4TransactionFinish(ResultAPI result, String marketPid) {
                notifyNative(callback, resultJson(result, "marketPid", marketPid));
            }
        });
    }

    public void transactionMultiFinish(final String[] marketPids, final long callback) {
        IAPV4.INSTANCE.transactionMultiFinish(new ArrayList<>(Arrays.asList(marketPids)), new IAPV4TransactionMultiFinishListener() {
            @Override
            public void onIAPV4TransactionMultiFinish(ArrayList<ResultAPI> resultList, ArrayList<String> marketPidList) {
                JSONArray results = new JSONArray();
                for (ResultAPI result : resultList) {
                    // Each result is cut down to its iapResult object, kept in the listener's
                    // order.
                    results.put(resultJson(result, null, null).optJSONObject("iapResult"));
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("resultList", results);
                    // marketPidList is copied as a JSON array of strings, in the listener's order.
                    json.put("marketPidList", new JSONArray(marketPidList));
                } catch (Exception e) {
                    LoggerImpl.INSTANCE.w(LOG_TAG, "transactionMultiFinish json: " + e);
                }
                // If building fails, the partly filled object is still sent.
                notifyNative(callback, json);
            }
        });
    }

    public void getBalanceInfo(final long callback) {
        IAPV4.INSTANCE.getBalanceInfo(balanceListener(callback));
    }

    public void showCharge(final long callback) {
        IAPV4.INSTANCE.showCharge(balanceListener(callback));
    }

    public void checkPromotePurchase(final long callback) {
        IAPV4.INSTANCE.checkPromotePurchase(new IAPV4CheckPromotePurchaseListener() {
            @Override
            public void onIAPV4CheckPromotePurchase(ResultAPI result, String marketPid) {
                notifyNative(callback, resultJson(result, "marketPid", marketPid));
            }
        });
    }

    public int getSelectedMarket() {
        // Native code gets the selected market as its enum's int value.
        return IAPV4.INSTANCE.getSelectedMarket().getValue();
    }

    public String getAccountUuid() {
        return IAPV4.INSTANCE.getAccountUuid();
    }

    private IAPV4MarketInfoListener marketInfoListener(final long callback) {
        return new IAPV4MarketInfoListener() {
            @Override
            public void onIAPV4MarketInfo(ResultAPI result, ArrayList<IAPV4Type> iapV4TypeList) {
                JSONArray markets = new JSONArray();
                if (iapV4TypeList != null) {
                    for (IAPV4Type type : iapV4TypeList) {
                        // Markets are sent as their int values; a null list gives an empty array.
                        markets.put(type.getValue());
                    }
                }
                notifyNative(callback, resultJson(result, "marketList", markets));
            }
        };
    }

    private IAPV4ProductInfoListener productInfoListener(final long callback) {
        return new IAPV4ProductInfoListener() {
            @Override
            public void onIAPV4ProductInfo(ResultAPI result, ArrayList<IAPV4Product> iapV4ProductList, int balance) {
                JSONArray products = new JSONArray();
                if (iapV4ProductList != null) {
                    for (IAPV4Product product : iapV4ProductList) {
                        // Each product goes in as its own toJSON object.
                        products.put(product.toJSON());
                    }
                }
                JSONObject json = resultJson(result, "productList", products);
                try {
                    // balance sits beside productList; if the put fails, the answer is still sent
                    // without it.
                    json.put("balance", balance);
                } catch (Exception e) {
                    LoggerImpl.INSTANCE.w(LOG_TAG, "productInfo json: " + e);
                }
                notifyNative(callback, json);
            }
        };
    }

    private IAPV4PurchaseListener purchaseListener(final long callback) {
        return new IAPV4PurchaseListener() {
            @Override
            public void onIAPV4Purchase(ResultAPI result, IAPV4Receipt iapV4Receipt) {
                // A null receipt is written as JSON null, so the receipt key is always present.
                notifyNative(callback, resultJson(result, "receipt", iapV4Receipt == null ? null : iapV4Receipt.toJSON()));
            }
        };
    }

    private IAPV4RestoreListener restoreListener(final long callback) {
        return new IAPV4RestoreListener() {
            @Override
            public void onIAPV4Restore(ResultAPI result, ArrayList<IAPV4Receipt> iapv4ReceiptList) {
                JSONArray receipts = new JSONArray();
                if (iapv4ReceiptList != null) {
                    for (IAPV4Receipt receipt : iapv4ReceiptList) {
                        receipts.put(receipt.toJSON());
                    }
                }
                notifyNative(callback, resultJson(result, "receiptList", receipts));
            }
        };
    }

    private IAPV4BalanceInfoListener balanceListener(final long callback) {
        return new IAPV4BalanceInfoListener() {
            @Override
            public void onIAPV4Balance(ResultAPI result, int balance) {
                // The balance int sits beside iapResult.
                notifyNative(callback, resultJson(result, "balance", balance));
            }
        };
    }

    private JSONObject resultJson(ResultAPI result, String key, Object value) {
        JSONObject json = new JSONObject();
        try {
            JSONObject iapResult = new JSONObject();
            // "result" takes getErrorCode and "errorCode" takes getCode().getValue(), so the two
            // keys hold different values.
            iapResult.put("result", result.getErrorCode());
            iapResult.put("errorCode", result.getCode().getValue());
            iapResult.put("errorMessage", result.getErrorMessage());
            json.put("iapResult", iapResult);
            // A null key, used by transactionMultiFinish, gives an object holding only iapResult.
            if (key != null) {
                // org.json drops a key put with a Java null, so JSONObject.NULL keeps the key
                // present with a null value.
                json.put(key, value == null ? JSONObject.NULL : value);
            }
        } catch (Exception e) {
            // On failure the object built so far is returned, so the caller still sends something.
            LoggerImpl.INSTANCE.w(LOG_TAG, "result json: " + e);
        }
        return json;
    }

    /** A zero pointer means native code wants no answer. */
    private void notifyNative(final long callback, final JSONObject json) {
        // Logged even when the pointer is zero and nothing is sent.
        LoggerImpl.INSTANCE.i(LOG_TAG, "notifyNative: " + json);
        if (callback == 0) {
            return;
        }
        // Moves the native call off the IAPV4 listener's thread onto the view's event thread.
        viewEx.queueEvent(new Runnable() {
            @Override
            public void run() {
                // The JSON is serialized only when the queued event runs.
                jniInAppV4Notifier(callback, json.toString());
            }
        });
    }

    private native void jniInitialize();

    private native void jniInAppV4Notifier(long callback, String result);
}

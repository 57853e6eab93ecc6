/*
 * Serves the legacy IAP API through IAPV4.INSTANCE. getShopInfo builds a legacy shop from the v4
 * product list and stores it in shop. purchase and restoreReceipt look products up in that stored
 * shop, so getShopInfo must succeed before purchase can find anything. Successful purchases and
 * every restored receipt are sent to transactionFinish right away.
 */
package com.galvivo.iapv2;

import android.app.Activity;
import android.content.Intent;

import com.galvivo.IAP;
import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.iapv4.IAPV4Impl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * IAP v1/v2 calls (com.galvivo.IAP) answered through IAP v4: the markets of IAPV4's market
 * connect, the shop as IAPV4's product list, purchases of IAPV4 finished right away (v2 has no
 * transactionFinish). Activity events reach IAPV4 through its own listeners, so they are not
 * forwarded here.
 */
public class IAPV2Adapter {
    /**
     * The shared instance that getInstance returns.
     */
    public static IAPV2Adapter instance = new IAPV2Adapter();

    /**
     * The shop built by the last successful getShopInfo call, or null before one. While it is
     * null, findProduct finds nothing.
     */
    private IAP.IAPShop shop = null;

    public static IAPV2Adapter getInstance() {
        return instance;
    }

    public void initialize(final IAP.IAPMarketInfoListener listener) {
        IAPV4.INSTANCE.marketConnect(marketInfoListener(listener));
    }

    /** Hands IAPV4's market list on as the v1 market types. */
    private IAPV4.IAPV4MarketInfoListener marketInfoListener(final IAP.IAPMarketInfoListener listener) {
        return new IAPV4.IAPV4MarketInfoListener() {
            @Override
            public void onIAPV4MarketInfo(ResultAPI result, ArrayList<IAPV4.IAPV4Type> iapV4TypeList) {
                // v4 markets with no IAPType of the same value are dropped, and a null list gives
                // an empty one.
                ArrayList<IAP.IAPType> types = new ArrayList<>();
                if (iapV4TypeList != null) {
                    for (IAPV4.IAPV4Type type : iapV4TypeList) {
                        IAP.IAPType iapType = toIAPType(type.getValue());
                        if (iapType != null) {
                            types.add(iapType);
                        }
                    }
                }
                // The v4 result is passed on unchanged, even when the converted list is empty.
                listener.onIAPMarketInfo(result, types);
            }
        };
    }

    public void getShopInfo(final String locationCode, final IAP.IAPShopInfoListener listener) {
        IAPV4.INSTANCE.getProductInfo(new IAPV4.IAPV4ProductInfoListener() {
            @Override
            public void onIAPV4ProductInfo(ResultAPI result, ArrayList<IAPV4.IAPV4Product> iapV4ProductList, int balance) {
                IAP.IAPShop iapShop = new IAP.IAPShop();
                // On a failed result or a null list, the listener gets an empty IAPShop and the
                // stored shop is left as it was.
                if (result.isSuccess() && iapV4ProductList != null) {
                    try {
                        JSONArray products = new JSONArray();
                        for (IAPV4.IAPV4Product product : iapV4ProductList) {
                            // Both "pid" and "market_pid" get the market pid, so findProduct can
                            // match either key with a market pid.
                            products.put(new JSONObject()
                                    .put("pid", product.getMarketPid())
                                    .put("market_pid", product.getMarketPid())
                                    .put("currency", product.getCurrency())
                                    .put("price", product.getPrice())
                                    .put("display_price", product.getDisplayPrice()));
                        }
                        iapShop = new IAP.IAPShop(new JSONObject()
                                .put("location_code", locationCode)
                                .put("type", "normal")
                                .put("product_list", products).toString());
                        // The shop is stored only after the whole JSON was built and parsed
                        // without error.
                        shop = iapShop;
                    } catch (Exception e) {
                        // A JSON error turns the result into RESPONSE_FAIL with
                        // IAPV4ResponseError. iapShop is still the empty shop, because the
                        // assignment above never ran.
                        result = new ResultAPI(ResultAPI.Companion.getRESPONSE_FAIL(), ResultAPI.Code.IAPV4ResponseError, "shop info: " + e);
                    }
                }
                // The balance from IAPV4 is passed through as it is.
                listener.onIAPShopInfo(result, iapShop, balance);
            }
        });
    }

    public void purchase(final String gamePid, final String additionalInfo, final IAP.IAPPurchaseReceiptListener listener) {
        // gamePid may be either a game pid or a market pid of the stored shop.
        final IAP.IAPProduct product = findProduct(gamePid);
        if (product == null) {
            // Without a matching product, IAPV4 is not called and the caller gets INVALID_PARAM
            // with an empty receipt.
            listener.onIAPPurchaseReceipt(new ResultAPI(ResultAPI.Companion.getINVALID_PARAM(), ResultAPI.Code.IAPV4ProductNotExist, "need shop info for pid: " + gamePid), new IAP.IAPReceipt());
            return;
        }
        IAPV4.INSTANCE.purchase(product.marketPid, additionalInfo, new IAPV4.IAPV4PurchaseListener() {
            @Override
            public void onIAPV4Purchase(final ResultAPI result, final IAPV4.IAPV4Receipt iapV4Receipt) {
                // On failure, the receipt carries the product but a null unique id.
                if (!result.isSuccess() || iapV4Receipt == null) {
                    listener.onIAPPurchaseReceipt(result, new IAP.IAPReceipt(product, null, additionalInfo));
                    return;
                }
                // The caller is answered only after the finish, with the finish result rather than
                // the purchase result. A purchase that succeeded but failed to finish is therefore
                // reported with the finish result.
                IAPV4.INSTANCE.transactionFinish(product.marketPid, new IAPV4.IAPV4TransactionFinishListener() {
                    @Override
                    public void onIAPV4TransactionFinish(ResultAPI finishResult, String marketPid) {
                        listener.onIAPPurchaseReceipt(finishResult, new IAP.IAPReceipt(product, iapV4Receipt.getUniqueId(), additionalInfo));
                    }
                });
            }
        });
    }

    public void restoreReceipt(final IAP.IAPRestoreReceiptListener listener) {
        IAPV4.INSTANCE.restore(new IAPV4.IAPV4RestoreListener() {
            @Override
            public void onIAPV4Restore(ResultAPI result, ArrayList<IAPV4.IAPV4Receipt> iapv4ReceiptList) {
                final ArrayList<IAP.IAPReceipt> receipts = new ArrayList<>();
                if (iapv4ReceiptList != null) {
                    for (IAPV4.IAPV4Receipt receipt : iapv4ReceiptList) {
                        // The product is null when the shop is not loaded or has no matching pid;
                        // the receipt is still added.
                        IAP.IAPProduct product = findProduct(receipt.getProduct().getMarketPid());
                        receipts.add(new IAP.IAPReceipt(product, receipt.getUniqueId(), receipt.getAdditionalInfo()));
                        // Every restored receipt is finished and the outcomes are ignored; the
                        // listener below is called without waiting for these callbacks.
                        IAPV4.INSTANCE.transactionFinish(receipt.getProduct().getMarketPid(), new IAPV4.IAPV4TransactionFinishListener() {
                            @Override
                            public void onIAPV4TransactionFinish(ResultAPI finishResult, String marketPid) {
                            }
                        });
                    }
                }
                // The restore result is passed on unchanged.
                listener.onIAPRestoreReceipt(result, receipts);
            }
        });
    }

    /**
     * Converts the market list in the same way as initialize.
     */
    public void showMarketSelection(final IAP.IAPMarketInfoListener listener) {
        IAPV4.INSTANCE.showMarketSelection(marketInfoListener(listener));
    }

    public void getBalanceInfo(final IAP.IAPBalanceInfoListener listener) {
        IAPV4.INSTANCE.getBalanceInfo(new IAPV4.IAPV4BalanceInfoListener() {
            @Override
            public void onIAPV4Balance(ResultAPI result, int balance) {
                listener.onIAPBalance(result, balance);
            }
        });
    }

    public void showCharge(final IAP.IAPBalanceInfoListener listener) {
        IAPV4.INSTANCE.showCharge(new IAPV4.IAPV4BalanceInfoListener() {
            @Override
            public void onIAPV4Balance(ResultAPI result, int balance) {
                listener.onIAPBalance(result, balance);
            }
        });
    }

    /** The IAPType value of the selected market, 0 when it has none (v4-only markets). */
    public int getSelectedMarket() {
        // Converts the v4 selected market id to its legacy type by value.
        IAP.IAPType type = toIAPType(IAPV4Impl.INSTANCE.getSelectedMarket());
        return type == null ? 0 : type.getValue();
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * Returns the first product whose game pid or market pid equals pid, or null when no shop is
     * stored or nothing matches.
     */
    private IAP.IAPProduct findProduct(String pid) {
        if (shop == null || shop.getProductList() == null) {
            return null;
        }
        for (IAP.IAPProduct product : shop.getProductList()) {
            if (product.gamePid.equals(pid) || product.marketPid.equals(pid)) {
                return product;
            }
        }
        return null;
    }

    /**
     * Scans every IAPType for one whose value equals marketId, and returns null when none does.
     */
    private static IAP.IAPType toIAPType(int marketId) {
        for (IAP.IAPType type : IAP.IAPType.values()) {
            if (type.getValue() == marketId) {
                return type;
            }
        }
        return null;
    }
}

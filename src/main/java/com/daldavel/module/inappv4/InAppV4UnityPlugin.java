/*
 * Bridges a Unity game to the IAPV4 in-app purchase singleton and sends each asynchronous result
 * back to Unity as a JSON string. Each public CS_ method starts one IAPV4 request with a listener
 * that captures the Unity object name and callback method name. When the listener fires, it or a
 * shared send helper builds a JSON object headed by the iapResult block from getResultAPIData,
 * adds the request's own keys, and passes the string to sendMessageToUnity. That helper calls
 * UnityPlayer.UnitySendMessage through reflection resolved in the constructor, so if the Unity
 * class cannot be found, every result is only logged and never delivered. A few methods (version,
 * selected market, account uuid, uid) return or set a value directly and send no message.
 */
package com.daldavel.module.inappv4;

import com.galvivo.HiveActivity;
import com.galvivo.IAPV4;
import com.galvivo.IAPV4.IAPV4BalanceInfoListener;
import com.galvivo.IAPV4.IAPV4MarketInfoListener;
import com.galvivo.IAPV4.IAPV4Product;
import com.galvivo.IAPV4.IAPV4ProductInfoListener;
import com.galvivo.IAPV4.IAPV4PurchaseListener;
import com.galvivo.IAPV4.IAPV4Receipt;
import com.galvivo.IAPV4.IAPV4RestoreListener;
import com.galvivo.IAPV4.IAPV4TransactionFinishListener;
import com.galvivo.IAPV4.IAPV4Type;
import com.galvivo.ResultAPI;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.standalone.HiveLifecycle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one shared instance in a static field, plus a static handle to Unity's static send method
 * that every instance uses. Request methods are synchronized on the instance, but the lock covers
 * only the call that starts the request, not a listener that runs after the method has returned.
 */
public class InAppV4UnityPlugin {
    /**
     * Assigned by the constructor itself, not only by getInstance, so constructing another object
     * replaces the instance that getInstance returns.
     */
    private static InAppV4UnityPlugin instance = null;
    /**
     * The lifecycle listener compares incoming URIs to this value with an exact, case-sensitive
     * equals; only a full match is forwarded to Unity.
     */
    private static final String IAPV4_LIFE_CYCLE_ON_PROCESS_URI_SCHEME_IAP_UPDATED = "interwork://hive/iapupdated";

    /**
     * Null until the constructor's reflective lookup succeeds, and it stays null if the lookup
     * throws; sendMessageToUnity checks it for null before each delivery.
     */
    private static Method method_unitySendMessage = null;

    /**
     * Besides registering itself as the shared instance, the constructor resolves the Unity send
     * method again each time it runs, overwriting the static handle.
     */
    public InAppV4UnityPlugin() {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp Constructor");

        instance = this;

        // 1. 유니티 플레이어 클래스 로딩
        // 2. 유니티 관련 메소드 정보 획득
        try {
            // The class is looked up by name at runtime rather than imported, so this code
            // compiles and loads without the Unity player classes on the classpath.
            Class<?> classType_UnityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            // getMethod needs the exact parameter list, three Strings (object name, method name,
            // message), to find the static UnitySendMessage.
            method_unitySendMessage = classType_UnityPlayer.getMethod("UnitySendMessage", String.class, String.class, String.class);
        } catch (Exception e) {
            // A missing class or method is logged here and not rethrown, leaving
            // method_unitySendMessage null, so later sends do nothing.
            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin exception : " + e.toString());
        }
    }

    /**
     * Lazily creates the instance on the first call. Because the constructor also assigns
     * instance, both paths leave the same object in the field.
     */
    public static InAppV4UnityPlugin getInstance() {
        if (instance == null)
        {
            instance = new InAppV4UnityPlugin();
        }
        return instance;
    }

    /**
     * methodName is used only in log lines. invoke gets a null receiver because UnitySendMessage
     * is static. When the handle is null, the call returns without logging a failure, and
     * exceptions from the reflective call are logged, not passed to the caller.
     */
    private void sendMessageToUnity(final String methodName, final String unityObject, final String unityBackFunc, final String resultData) {

        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, sendMessageToUnity (" + methodName + ")");

        if (method_unitySendMessage != null) {
            try {
                method_unitySendMessage.invoke(null, unityObject, unityBackFunc, resultData);
            } catch (Exception e) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, sendMessageToUnity exception (" + methodName + ") : " + e.toString());
            }
        }
    }

    // ResultData to UnityData
    private JSONObject getResultAPIData(ResultAPI resultData) {
        // Builds the common header every callback carries: {"iapResult": {"result", "errorCode",
        // "errorMessage"}}. If resultData is null, its first getter throws inside the try and the
        // method returns null instead of an object.
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, getResultAPIData");
        JSONObject callbackDataJson = new JSONObject();

        try {
            JSONObject iapResult = new JSONObject();
            // The "result" key holds getErrorCode(), and the "errorCode" key holds the numeric
            // value of getCode(). The keys do not line up with the getter names, so change both
            // sides together.
            iapResult.put("result", resultData.getErrorCode());
            iapResult.put("errorCode", resultData.getCode().getValue());
            iapResult.put("errorMessage", resultData.getErrorMessage());

            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, getResultAPIData : " + iapResult.toString());

            callbackDataJson.put("iapResult", iapResult);
        } catch (Exception e) {
            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, getResultAPIData exception : " + e.toString());
            // Returning null rather than a half-filled object lets each caller's null check below
            // skip the send entirely.
            callbackDataJson = null;
        }

        return callbackDataJson;
    }

    /**
     * Static and synchronous: the SDK version string goes straight back to the caller, with no
     * listener and no Unity message.
     */
    public static String CS_IapV4GetVersion() {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetVersion");
        return InAppV4Util.getInstance().getSdkVersion();
    }

    /**
     * Connects to the available markets and reports them to Unity as numOfMarketList plus
     * marketList, an array of each IAPV4Type's integer value.
     */
    public synchronized void CS_IapV4MarketConnectUnity(final String unityObject, final String unityBackFunc) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4MarketConnectUnity");
        // The util call runs before marketConnect starts, so whatever it sets is already in place
        // when the connect request begins.
        InAppV4Util.getInstance().setWechatPay();
        IAPV4.INSTANCE.marketConnect(new IAPV4MarketInfoListener() {
            @Override
            public void onIAPV4MarketInfo(ResultAPI resultData, ArrayList<IAPV4Type> iapTypeList) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4MarketConnectUnity, onIAPV4MarketInfo");
                // The header is built before the null guard, so with a null resultData it is
                // already null by the time the guard returns.
                JSONObject callbackDataJson = getResultAPIData(resultData);
                JSONArray marketList = new JSONArray();

                // If resultData, unityObject or unityBackFunc is null, the listener returns
                // without sending anything, so the Unity side never receives this callback.
                if (resultData != null && unityObject != null && unityBackFunc != null) {
                    if (resultData.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
                        try {
                            // Example: a list of two market types gives numOfMarketList 2 and a
                            // marketList holding the two types' getValue() integers, in list
                            // order.
                            if (iapTypeList != null && iapTypeList.size() != 0) {
                                for (int i = 0; i < iapTypeList.size(); i++) {
                                    int intValue = iapTypeList.get(i).getValue();
                                    marketList.put(intValue);
                                }

                                callbackDataJson.put("numOfMarketList", iapTypeList.size());
                                callbackDataJson.put("marketList", marketList);
                            } else {
                                callbackDataJson.put("numOfMarketList", 0);
                                callbackDataJson.put("marketList", marketList);
                            }
                        } catch (Exception e) {
                            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4MarketConnectUnity, onIAPV4MarketInfo, exception(success case) : " + e.toString());
                        }
                    } else {
                        // On a failed result, the same two keys are sent with 0 and an empty
                        // array, and the error itself is carried only in the iapResult block.
                        try {
                            callbackDataJson.put("numOfMarketList", 0);
                            callbackDataJson.put("marketList", marketList);
                        } catch (Exception e) {
                            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4MarketConnectUnity, onIAPV4MarketInfo, exception(fail case) : " + e.toString());
                        }
                    }
                } else {
                    LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4MarketConnectUnity, onIAPV4MarketInfo, resultData or unityObject is null");
                    return;
                }

                // Sends only when the header could be built; otherwise the result is just logged.
                if (callbackDataJson != null) {
                    LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4MarketConnectUnity, onIAPV4MarketInfo, callbackDataJson : " + callbackDataJson.toString());
                    sendMessageToUnity("CS_IapV4MarketConnectUnity", unityObject, unityBackFunc, callbackDataJson.toString());
                } else {
                    LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4MarketConnectUnity, onIAPV4MarketInfo, callbackDataJson is null");
                }
            }
        });
    }

    /**
     * Requests market-side product details for the given IDs, and the answer goes through
     * sendProductInfo like the other product queries.
     */
    public synchronized void CS_IapV4GetMarketProductInfoUnity(final String[] productIDs, final String unityObject, final String unityBackFunc) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetMarketProductInfoUnity");

        ArrayList<String> marketPids = null;
        // A null or zero-length array is passed on as a null list, not an empty one. Example:
        // {"a","b"} becomes a two-element ArrayList in the same order.
        if (productIDs != null && productIDs.length > 0) {
            marketPids = new ArrayList<>();
            Collections.addAll(marketPids, productIDs);
        }

        // The listener's failCount is passed along to sendProductInfo, which does not put it into
        // the JSON.
        IAPV4.INSTANCE.getMarketProductInfo(marketPids, new IAPV4ProductInfoListener() {
            @Override
            public void onIAPV4ProductInfo(ResultAPI resultData, ArrayList<IAPV4Product> iapProductTypeList, int failCount) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetMarketProductInfoUnity, onIAPV4ProductInfo");
                sendProductInfo(resultData, iapProductTypeList, failCount, unityObject, unityBackFunc);
            }
        });
    }

    /**
     * Takes no IDs; the product list comes wholly from IAPV4.getProductInfo and is answered
     * through sendProductInfo.
     */
    public synchronized void CS_IapV4GetProductInfoUnity(final String unityObject, final String unityBackFunc) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetProductInfoUnity");
        IAPV4.INSTANCE.getProductInfo(new IAPV4ProductInfoListener() {
            @Override
            public void onIAPV4ProductInfo(ResultAPI resultData, ArrayList<IAPV4Product> iapProductTypeList, int failCount) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetProductInfoUnity, onIAPV4ProductInfo");
                sendProductInfo(resultData, iapProductTypeList, failCount, unityObject, unityBackFunc);
            }
        });
    }

    /**
     * Same flow as CS_IapV4GetProductInfoUnity, but queries subscription products.
     */
    public synchronized void CS_IapV4GetSubscriptionProductInfoUnity(final String unityObject, final String unityBackFunc) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetSubscriptionProductInfoUnity");
        IAPV4.INSTANCE.getSubscriptionProductInfo(new IAPV4ProductInfoListener() {
            @Override
            public void onIAPV4ProductInfo(ResultAPI resultData, ArrayList<IAPV4Product> iapProductTypeList, int failCount) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetSubscriptionProductInfoUnity, onIAPV4ProductInfo");
                sendProductInfo(resultData, iapProductTypeList, failCount, unityObject, unityBackFunc);
            }
        });
    }

    /**
     * Shared by all three product queries. On success it adds productInfo, an array with one
     * 12-key object per product, and numOfProduct; on failure both keys are empty or 0. The
     * methodName passed on for logging is "sendProductInfo", whichever query called it.
     */
    private void sendProductInfo(ResultAPI resultData, ArrayList<IAPV4Product> iapProductTypeList, int failCount, final String unityObject, final String unityBackFunc) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendProductInfo");
        JSONObject callbackDataJson = getResultAPIData(resultData);
        JSONArray productList = new JSONArray();

        // Same guard as the market callbacks: a null result or target name drops the message after
        // only a log line.
        if (resultData != null && unityObject != null && unityBackFunc != null) {
            if (resultData.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
                try {
                    if (iapProductTypeList != null && iapProductTypeList.size() != 0) {
                        // Each product's fields are read one by one into a fresh object, using the
                        // same key names that sendReceipt and sendReceiptList use for a receipt's
                        // product.
                        for (int i = 0; i < iapProductTypeList.size(); i++) {
                            JSONObject productJson = new JSONObject();
                            productJson.put("productType", iapProductTypeList.get(i).getProductType());
                            productJson.put("marketPid", iapProductTypeList.get(i).getMarketPid());
                            productJson.put("currency", iapProductTypeList.get(i).getCurrency());
                            productJson.put("price", iapProductTypeList.get(i).getPrice());
                            productJson.put("displayPrice", iapProductTypeList.get(i).getDisplayPrice());
                            productJson.put("title", iapProductTypeList.get(i).getTitle());
                            productJson.put("description", iapProductTypeList.get(i).getDescription());
                            productJson.put("originalJson", iapProductTypeList.get(i).getOriginalJson());
                            productJson.put("displayOriginalPrice", iapProductTypeList.get(i).getDisplayOriginalPrice());
                            productJson.put("originalPrice", iapProductTypeList.get(i).getOriginalPrice());
                            productJson.put("iconUrl", iapProductTypeList.get(i).getIconURL());
                            productJson.put("coinsReward", iapProductTypeList.get(i).getCoinsReward());
                            productList.put(productJson);
                        }

                        callbackDataJson.put("productInfo", productList);
                        // Example: three products give numOfProduct 3 and a productInfo array of
                        // three objects, in the order of the list.
                        callbackDataJson.put("numOfProduct", iapProductTypeList.size());
                    } else {
                        callbackDataJson.put("productInfo", productList);
                        callbackDataJson.put("numOfProduct", 0);
                    }
                } catch (Exception e) {
                    LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendProductInfo, exception(success case) : " + e.toString());
                }
            } else {
                try {
                    // A failed query still sends an empty productInfo array and a count of 0
                    // alongside the error header.
                    callbackDataJson.put("productInfo", productList);
                    callbackDataJson.put("numOfProduct", 0);
                } catch (Exception e) {
                    LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendProductInfo, exception(fail case) : " + e.toString());
                }
            }
        } else {
            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendProductInfo, resultData or unityObject is null");
            return;
        }

        if (callbackDataJson != null) {
            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendProductInfo, callbackDataJson : " + callbackDataJson.toString());
            sendMessageToUnity("sendProductInfo", unityObject, unityBackFunc, callbackDataJson.toString());
        } else {
            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendProductInfo, callbackDataJson is null");
        }
    }

    /**
     * Starts a purchase of one product, and the resulting receipt (or error) is sent through
     * sendReceipt.
     */
    public synchronized void CS_IapV4PurchaseUnity(final String productID, final String developerPayload, final String unityObject, final String unityBackFunc) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4PurchaseUnity");
        IAPV4.INSTANCE.purchase(productID, developerPayload, new IAPV4PurchaseListener() {
            @Override
            public void onIAPV4Purchase(ResultAPI resultData, IAPV4.IAPV4Receipt iapReceipt) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4PurchaseUnity, onIAPV4Purchase");
                sendReceipt(resultData, iapReceipt, unityObject, unityBackFunc);
            }
        });
    }

    /**
     * Purchases or changes a subscription. oldPurchaseToken is passed on as the second argument
     * and developerPayload as the third, the reverse of this method's own parameter order; keep
     * that mapping when editing either signature.
     */
    public synchronized void CS_IapV4PurchaseSubscriptionUnity(final String productID, final String developerPayload, final String oldPurchaseToken, final String unityObject, final String unityBackFunc) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4PurchaseSubscriptionUnity");

        IAPV4.INSTANCE.purchaseSubscriptionUpdate(productID, oldPurchaseToken, developerPayload, new IAPV4PurchaseListener() {
            @Override
            public void onIAPV4Purchase(ResultAPI resultData, IAPV4Receipt iapReceipt) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4PurchaseSubscriptionUnity, onIAPV4Purchase");
                sendReceipt(resultData, iapReceipt, unityObject, unityBackFunc);
            }
        });
    }

    /**
     * Sends one receipt as {"iapResult": ..., "receiptInfo": {...}}. receiptInfo carries the
     * receipt's own four fields and then the same 12 product keys that sendProductInfo uses.
     */
    private void sendReceipt(ResultAPI resultData, IAPV4Receipt iapReceipt, final String unityObject, final String unityBackFunc) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceipt");
        JSONObject callbackDataJson = getResultAPIData(resultData);

        // Starts empty, so a failed purchase or a null receipt is still sent with receiptInfo as
        // {}.
        JSONObject receiptInfo = new JSONObject();

        // Checked after the header is built, because getResultAPIData does not need the Unity
        // names; a null here drops the message.
        if (resultData == null || unityObject == null || unityBackFunc == null) {
            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceipt, resultData or unityObject is null");
            return;
        }
        // Fields are filled only when the result is SUCCESS and a receipt was actually given;
        // otherwise the empty object from above is sent.
        if (resultData.getErrorCode() == ResultAPI.Companion.getSUCCESS() && iapReceipt != null) { // Java 에서는 inappReceipt null 체크가 필요..
            try {
                receiptInfo.put("type", iapReceipt.getType());
                receiptInfo.put("additionalInfo", iapReceipt.getAdditionalInfo());
                receiptInfo.put("bypassInfo", iapReceipt.getBypassInfo());
                receiptInfo.put("hiveiapReceipt", iapReceipt.getHiveiapReceipt());
                // getProduct() is called again for each field. If it throws partway, the keys
                // already put stay, and that partial object is still attached and sent.
                receiptInfo.put("productType", iapReceipt.getProduct().getProductType());
                receiptInfo.put("marketPid", iapReceipt.getProduct().getMarketPid());
                receiptInfo.put("currency", iapReceipt.getProduct().getCurrency());
                receiptInfo.put("price", iapReceipt.getProduct().getPrice());
                receiptInfo.put("displayPrice", iapReceipt.getProduct().getDisplayPrice());
                receiptInfo.put("title", iapReceipt.getProduct().getTitle());
                receiptInfo.put("description", iapReceipt.getProduct().getDescription());
                receiptInfo.put("originalJson", iapReceipt.getProduct().getOriginalJson());
                receiptInfo.put("displayOriginalPrice", iapReceipt.getProduct().getDisplayOriginalPrice());
                receiptInfo.put("originalPrice", iapReceipt.getProduct().getOriginalPrice());
                receiptInfo.put("iconUrl", iapReceipt.getProduct().getIconURL());
                receiptInfo.put("coinsReward", iapReceipt.getProduct().getCoinsReward());

            } catch (Exception e) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceipt, exception(success case) : " + e.toString());
            }
        }

        try {
            // This runs on both the success and failure paths. If the header is null, the put
            // throws, the catch logs it, and the null check below skips the send.
            callbackDataJson.put("receiptInfo", receiptInfo);
        } catch (Exception e) {
            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceipt, exception(put receiptInfo) : " + e.toString());
        }

        if (callbackDataJson != null) {
            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceipt, callbackDataJson : " + callbackDataJson.toString());
            sendMessageToUnity("sendReceipt", unityObject, unityBackFunc, callbackDataJson.toString());
        } else {
            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceipt, callbackDataJson is null");
        }
    }

    /**
     * Restores earlier non-subscription purchases, and every returned receipt goes to Unity
     * through sendReceiptList.
     */
    public synchronized void CS_IapV4RestoreUnity(final String unityObject, final String unityBackFunc) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4RestoreUnity");
        IAPV4.INSTANCE.restore(new IAPV4RestoreListener() {
            @Override
            public void onIAPV4Restore(ResultAPI resultData, ArrayList<IAPV4.IAPV4Receipt> iapReceiptList) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4RestoreUnity, onIAPV4Restore");
                sendReceiptList(resultData, iapReceiptList, unityObject, unityBackFunc);
            }
        });
    }

    /**
     * Same as CS_IapV4RestoreUnity but for subscriptions, and it shares the same list serializer.
     */
    public synchronized void CS_IapV4RestoreSubscriptionUnity(final String unityObject, final String unityBackFunc) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4RestoreSubscriptionUnity");
        IAPV4.INSTANCE.restoreSubscription(new IAPV4RestoreListener() {
            @Override
            public void onIAPV4Restore(ResultAPI resultData, ArrayList<IAPV4.IAPV4Receipt> iapReceiptList) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4RestoreSubscriptionUnity, onIAPV4Restore");
                sendReceiptList(resultData, iapReceiptList, unityObject, unityBackFunc);
            }
        });
    }

    /**
     * Serializes a receipt list as receiptInfo (an array of flat receipt-plus-product objects,
     * keyed like sendReceipt) and numOfReceipt. Failures and empty lists send an empty array with
     * count 0.
     */
    private void sendReceiptList(ResultAPI resultData, ArrayList<IAPV4Receipt> iapReceiptTypeList, final String unityObject, final String unityBackFunc) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceiptList");
        JSONObject callbackDataJson = getResultAPIData(resultData);
        JSONArray receiptList = new JSONArray();

        // A null result or Unity name returns before any JSON is sent. The header was already
        // built above, which has no effect on the return.
        if (resultData == null || unityObject == null || unityBackFunc == null) {
            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceiptList, resultData or unityObject is null");
            return;
        }

        if (resultData.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
            try {
                if (iapReceiptTypeList != null && iapReceiptTypeList.size() != 0) {
                    // Each receipt becomes one flat object; the per-receipt keys match
                    // sendReceipt's receiptInfo, so Unity can parse both shapes the same way.
                    for (int i = 0; i < iapReceiptTypeList.size(); i++) {
                        JSONObject receiptTypeJson = new JSONObject();
                        receiptTypeJson.put("type", iapReceiptTypeList.get(i).getType());
                        receiptTypeJson.put("additionalInfo", iapReceiptTypeList.get(i).getAdditionalInfo());
                        receiptTypeJson.put("bypassInfo", iapReceiptTypeList.get(i).getBypassInfo());
                        receiptTypeJson.put("hiveiapReceipt", iapReceiptTypeList.get(i).getHiveiapReceipt());
                        receiptTypeJson.put("productType", iapReceiptTypeList.get(i).getProduct().getProductType());
                        receiptTypeJson.put("marketPid", iapReceiptTypeList.get(i).getProduct().getMarketPid());
                        receiptTypeJson.put("currency", iapReceiptTypeList.get(i).getProduct().getCurrency());
                        receiptTypeJson.put("price", iapReceiptTypeList.get(i).getProduct().getPrice());
                        receiptTypeJson.put("displayPrice", iapReceiptTypeList.get(i).getProduct().getDisplayPrice());
                        receiptTypeJson.put("title", iapReceiptTypeList.get(i).getProduct().getTitle());
                        receiptTypeJson.put("description", iapReceiptTypeList.get(i).getProduct().getDescription());
                        receiptTypeJson.put("originalJson", iapReceiptTypeList.get(i).getProduct().getOriginalJson());
                        receiptTypeJson.put("displayOriginalPrice", iapReceiptTypeList.get(i).getProduct().getDisplayOriginalPrice());
                        receiptTypeJson.put("originalPrice", iapReceiptTypeList.get(i).getProduct().getOriginalPrice());
                        receiptTypeJson.put("iconUrl", iapReceiptTypeList.get(i).getProduct().getIconURL());
                        receiptTypeJson.put("coinsReward", iapReceiptTypeList.get(i).getProduct().getCoinsReward());

                        receiptList.put(receiptTypeJson);
                    }

                    callbackDataJson.put("receiptInfo", receiptList);
                    // Example: two restored receipts give numOfReceipt 2 and a two-element
                    // receiptInfo array.
                    callbackDataJson.put("numOfReceipt", iapReceiptTypeList.size());
                } else {
                    callbackDataJson.put("receiptInfo", receiptList);
                    callbackDataJson.put("numOfReceipt", 0);
                }
            } catch (Exception e) {
                // An exception partway through leaves out both receiptInfo and numOfReceipt, but
                // the header is still sent below.
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceiptList, exception(success case) : " + e.toString());
            }
        } else {
            try {
                callbackDataJson.put("receiptInfo", receiptList);
                callbackDataJson.put("numOfReceipt", 0);
            } catch (Exception e) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceiptList, exception(fail case) : " + e.toString());
            }
        }

        if (callbackDataJson != null) {
            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceiptList, callbackDataJson : " + callbackDataJson.toString());
            sendMessageToUnity("sendReceiptList", unityObject, unityBackFunc, callbackDataJson.toString());
        } else {
            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceiptList, callbackDataJson is null");
        }
    }

    /**
     * Reports to IAPV4 that a purchase has been handled, and echoes the marketPid that the
     * listener returns.
     */
    public synchronized void CS_IapV4TransactionFinishUnity(final String marketPid, final String unityObject, final String unityBackFunc) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4TransactionFinishUnity");
        IAPV4.INSTANCE.transactionFinish(marketPid, new IAPV4TransactionFinishListener() {
            @Override
            public void onIAPV4TransactionFinish(ResultAPI resultData, String marketPid) {
                // The listener's marketPid parameter hides the outer method parameter, so the
                // value sent is the one IAPV4 hands back, not the one passed in.
                JSONObject callbackDataJson = getResultAPIData(resultData);
                if (resultData != null && unityObject != null && unityBackFunc != null) { // marketPid 는 null 체크하지 않음..
                    try {
                        // In org.json, putting a null value removes the key, so a null marketPid
                        // sends only the header with no marketPid key.
                        callbackDataJson.put("marketPid", marketPid);
                    } catch (Exception e) {
                        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4TransactionFinishUnity, exception : " + e.toString());
                    }
                } else {
                    LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4TransactionFinishUnity, resultData or unityObject is null");
                    return;
                }

                if (callbackDataJson != null) {
                    LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4TransactionFinishUnity, callbackDataJson : " + callbackDataJson.toString());
                    sendMessageToUnity("CS_IapV4TransactionFinishUnity", unityObject, unityBackFunc, callbackDataJson.toString());
                } else {
                    LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4TransactionFinishUnity, callbackDataJson is null");
                }
            }
        });
    }


    /**
     * Asks IAPV4 about a pending promoted purchase and sends the returned marketPid, with the same
     * header and guards as the transaction-finish callback.
     */
    public synchronized void CS_IapV4CheckPromotePurchaseUnity(final String unityObject, final String unityBackFunc) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4CheckPromotePurchaseUnity");
        IAPV4.INSTANCE.checkPromotePurchase(new IAPV4.IAPV4CheckPromotePurchaseListener() {
            @Override
            public void onIAPV4CheckPromotePurchase(ResultAPI resultData, String marketPid) {
                JSONObject callbackDataJson = getResultAPIData(resultData);
                if (resultData != null && unityObject != null && unityBackFunc != null) { // marketPid 는 null 체크하지 않음..
                    try {
                        // As in the transaction-finish callback, a null marketPid leaves the key
                        // out rather than sending a null value.
                        callbackDataJson.put("marketPid", marketPid);
                    } catch (Exception e) {
                        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4CheckPromotePurchaseUnity, exception : " + e.toString());
                    }
                } else {
                    LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4CheckPromotePurchaseUnity, resultData or unityObject is null");
                    return;
                }

                if (callbackDataJson != null) {
                    LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4CheckPromotePurchaseUnity, callbackDataJson : " + callbackDataJson.toString());
                    sendMessageToUnity("CS_IapV4CheckPromotePurchaseUnity", unityObject, unityBackFunc, callbackDataJson.toString());
                } else {
                    LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4CheckPromotePurchaseUnity, callbackDataJson is null");
                }
            }
        });
    }

    /**
     * A null uid is passed through to IAPV4 unchanged; only the log line is skipped for it.
     */
    public synchronized void CS_IapV4SetUid(final String uid) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4SetUid");

        if (uid != null)
            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, uid : " + uid);

        IAPV4.INSTANCE.setUid(uid);
    }

    /**
     * Synchronous: returns the integer value of the selected market type.
     */
    public synchronized int CS_IapV4GetSelectedMarket() {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetSelectedMarket");

        int selectedMarket = 0;
        try {
            // Any exception, including one from calling getValue() on a null market, is logged,
            // and the method falls back to 0.
            selectedMarket = IAPV4.INSTANCE.getSelectedMarket().getValue();
            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, selectedMarket : " + selectedMarket);
        } catch (Exception e) {
            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetSelectedMarket exception : " + e.toString());
        }

        return selectedMarket;
    }

    /**
     * Synchronous: returns the account uuid, or null if the IAPV4 call throws.
     */
    public synchronized String CS_IapV4GetAccountUuid() {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetAccountUuid");

        String accountUuid = null;
        try {
            accountUuid = IAPV4.INSTANCE.getAccountUuid();
            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, accountUuid : " + accountUuid);
        } catch (Exception e) {
            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetAccountUuid exception : " + e);
        }

        return accountUuid;
    }

    /**
     * Shows a market chooser and then reports the market list with the same JSON shape as
     * CS_IapV4MarketConnectUnity.
     */
    public synchronized void CS_IapV4ShowMarketSelectionUnity(final String unityObject, final String unityBackFunc) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4ShowMarketSelectionUnity");
        // The request is posted to the UI thread of the most recent activity, so this method
        // returns before the chooser opens, and the listener fires later.
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IAPV4.INSTANCE.showMarketSelection(new IAPV4MarketInfoListener() {
                    @Override
                    public void onIAPV4MarketInfo(ResultAPI resultData, ArrayList<IAPV4Type> iapTypeList) {
                        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4MarketConnectUnity, onIAPV4MarketInfo");
                        JSONObject callbackDataJson = getResultAPIData(resultData);
                        JSONArray marketList = new JSONArray();

                        // Same null guard and success or failure branches as the connect callback,
                        // so Unity gets numOfMarketList and marketList in every sent case.
                        if (resultData != null && unityObject != null && unityBackFunc != null) {
                            if (resultData.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
                                try {
                                    if (iapTypeList != null && iapTypeList.size() != 0) {
                                        for (int i = 0; i < iapTypeList.size(); i++) {
                                            int intValue = iapTypeList.get(i).getValue();
                                            marketList.put(intValue);
                                        }

                                        callbackDataJson.put("numOfMarketList", iapTypeList.size());
                                        callbackDataJson.put("marketList", marketList);
                                    } else {
                                        callbackDataJson.put("numOfMarketList", 0);
                                        callbackDataJson.put("marketList", marketList);
                                    }
                                } catch (Exception e) {
                                    LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4ShowMarketSelectionUnity, onIAPV4MarketInfo, exception(success case) : " + e.toString());
                                }
                            } else {
                                try {
                                    callbackDataJson.put("numOfMarketList", 0);
                                    callbackDataJson.put("marketList", marketList);
                                } catch (Exception e) {
                                    LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4ShowMarketSelectionUnity, onIAPV4MarketInfo, exception(fail case) : " + e.toString());
                                }
                            }
                        } else {
                            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4ShowMarketSelectionUnity, onIAPV4MarketInfo, resultData or unityObject is null");
                            return;
                        }

                        if (callbackDataJson != null) {
                            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4ShowMarketSelectionUnity, onIAPV4MarketInfo, callbackDataJson : " + callbackDataJson.toString());
                            // The log tag passed here differs from the connect flow, although the
                            // payload shape is the same.
                            sendMessageToUnity("CS_IapV4ShowMarketSelectionUnity", unityObject, unityBackFunc, callbackDataJson.toString());
                        } else {
                            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4ShowMarketSelectionUnity, onIAPV4MarketInfo, callbackDataJson is null");
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches the balance and sends it through sendBalance without showing any UI.
     */
    public synchronized void CS_IapV4GetBalanceInfoUnity(final String unityObject, final String unityBackFunc) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetBalanceInfoUnity");
        IAPV4.INSTANCE.getBalanceInfo(new IAPV4BalanceInfoListener() {
            @Override
            public void onIAPV4Balance(ResultAPI resultData, int balance) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetBalanceInfoUnity, onIAPV4Balance");
                sendBalance(resultData, balance, unityObject, unityBackFunc);
            }
        });
    }

    public synchronized void CS_IapV4ShowChargeUnity(final String unityObject, final String unityBackFunc) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4ShowChargeUnity");
        // showCharge is started on the UI thread of the most recent activity; its balance result
        // then arrives through the same sendBalance path as CS_IapV4GetBalanceInfoUnity.
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IAPV4.INSTANCE.showCharge(new IAPV4BalanceInfoListener() {
                    @Override
                    public void onIAPV4Balance(ResultAPI resultData, int balance) {
                        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4ShowChargeUnity, onIAPV4Balance");
                        sendBalance(resultData, balance, unityObject, unityBackFunc);
                    }
                });
            }
        });
    }

    /**
     * Adds the integer balance to the header; a null result or null Unity name drops the message.
     */
    private void sendBalance(ResultAPI resultData, int balance, final String unityObject, final String unityBackFunc) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendBalance");

        JSONObject callbackDataJson = getResultAPIData(resultData);

        if (resultData != null && unityObject != null && unityBackFunc != null) {
            try {
                // The balance is put even when the result is a failure, so Unity gets whatever
                // value the listener passed, for example 0, next to the error header.
                callbackDataJson.put("balance", balance);
            } catch (Exception e) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendBalance, exception : " + e.toString());
            }
        } else {
            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendBalance, resultData or unityObject is null");
            return;
        }

        if (callbackDataJson != null) {
            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendBalance, callbackDataJson : " + callbackDataJson.toString());
            sendMessageToUnity("sendBalance", unityObject, unityBackFunc, callbackDataJson.toString());
        } else {
            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendBalance, callbackDataJson is null");
        }
    }

    /**
     * Registers a lifecycle listener on HiveLifecycle. Only onProcessUri sends anything to Unity;
     * every other lifecycle event is only logged.
     */
    public synchronized void CS_IapV4SetLifecycleCBUnity(final String unityObject, final String unityBackFunc) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4SetLifecycleCBUnity");
        HiveLifecycle.INSTANCE.registerHiveLifecycleListeners(new HiveLifecycle.HiveLifecycleListener() {
            @Override
            public void onSetupFinished() {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4SetLifecycleCBUnity, onSetupFinished");
            }

            @Override
            public void onInitializeFinished() {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4SetLifecycleCBUnity, onInitializeFinished");
            }

            @Override
            public void onSignIn(HiveLifecycle.HiveAccount hiveAccount) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4SetLifecycleCBUnity, onSignIn");
            }

            @Override
            public void onSignOut() {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4SetLifecycleCBUnity, onSignOut");
            }

            @Override
            public void onProcessUri(String uri) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4SetLifecycleCBUnity, onProcessUri, uri : " + uri);
                // Only a URI exactly equal to the constant is forwarded; any other URI is logged
                // and ignored.
                if (uri.equals(IAPV4_LIFE_CYCLE_ON_PROCESS_URI_SCHEME_IAP_UPDATED)) {
                    if (unityObject != null && unityBackFunc != null) {
                        // This message has no iapResult header, unlike every other callback in
                        // this class; it is built directly from the URI.
                        JSONObject callbackDataJson = new JSONObject();
                        try {
                            // A fixed type value of 4 is sent together with the raw URI string as
                            // data.
                            callbackDataJson.put("type", 4);
                            callbackDataJson.put("data", uri);
                        } catch (Exception e) {
                            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4SetLifecycleCBUnity, exception : " + e.toString());
                        }

                        // Sent even if a put threw, in which case the object may lack one or both
                        // keys.
                        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4SetLifecycleCBUnity, callbackDataJson : " + callbackDataJson.toString());
                        sendMessageToUnity("CS_IapV4SetLifecycleCBUnity", unityObject, unityBackFunc, callbackDataJson.toString());
                    }
                }
            }

            @Override
            public void onReset() {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4SetLifecycleCBUnity, onReset");
            }
        });
    }

}

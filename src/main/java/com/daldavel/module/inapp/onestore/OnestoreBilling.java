/*
 * Connects the app's generic in-app billing layer to the ONE store PurchaseClient and keeps each
 * purchase in a local database until a backend has seen it. Initialization posts device data to a
 * server, takes a license key from the reply, connects the client, checks billing support (asking
 * the user to log in when the store requires it) and queries the product list. A buy launches the
 * store purchase screen, consumes the result and writes an "onConsumed" row; a worker thread then
 * optionally verifies that row with the server before reporting through resultPostInApp.
 * iapBuyFinish turns the row into a log entry that a second thread uploads, and restore consumes
 * the purchases the store still reports.
 */
package com.daldavel.module.inapp.onestore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.daldavel.module.inapp.DefaultBilling;
import com.daldavel.module.inapp.InApp;
import com.daldavel.module.inapp.InAppCallback;
import com.daldavel.module.manager.ModuleManager;
import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of DefaultBilling whose iap* overrides are the entry points. The fields activity,
 * appid, autoVerify, CallBackRef, VERSION and moduleData, and the helpers LogI, sendToServer and
 * resultPostInApp, are not declared here and are inherited from that base class.
 */
public class OnestoreBilling extends DefaultBilling {

    public static final String Ver = "2.17.4";

    /**
     * Created on the init thread only once the server reply carries a license key, and null until
     * then. This is why the purchase, consume, login and query helpers check it before use and
     * report an error when it is missing.
     */
    private PurchaseClient mPurchaseClient;
    /**
     * Passed to each async PurchaseClient request in this class and sent as "apiver" in every body
     * built by strPostDataBuilder.
     */
    private static final int IAP_API_VERSION = 5;
    /**
     * Set true only inside the product-query success callback. Buy and restore refuse with error
     * "15" until then, and iapUninitialize clears it.
     */
    private boolean isSuccessInitialize;
    /**
     * Static, so one spinner is shared across instances. It is created and dismissed only on the
     * UI thread by ProgressDialogShow and ProgressDialogDismiss.
     */
    private static ProgressDialog progressDialog;
    /**
     * Raised by setDB after a consumed purchase is saved. resume uses it to rerun processing for
     * any row still pending, then lowers it again.
     */
    private boolean isCBSuccess = false;
    /**
     * True between iapStoreStart and iapStoreEnd. Restore requests made outside that window are
     * only logged.
     */
    private boolean isStore = false;
    private static Thread initThread = null;
    /**
     * sendThread and logThread are checked with isAlive, so at most one verification pass and one
     * log upload run at a time. A call made while a pass is running is simply ignored, not queued.
     */
    private static Thread sendThread = null;
    private static Thread logThread = null;
    /**
     * Product IDs handed to iapInitialize. They are queried once billing support is confirmed or
     * the user has logged in.
     */
    private static String[] pids = null;
    /**
     * Result of the last successful product query. getPriceInItemList reads prices from it to
     * build the developer payload.
     */
    private static InAppCallback.ItemList[] allItemList = null;
    /**
     * Request codes passed to the login and purchase flows and matched again in activityResult to
     * tell the two results apart.
     */
    private static final int LOGIN_REQUEST_CODE = 171001;
    private static final int PURCHASE_REQUEST_CODE = 172001;
    /**
     * uid of the latest restore request. It is attached to every restore error because the query
     * callbacks do not carry a uid of their own.
     */
    private static String restoreUid = "";

    /**
     * Stamps the base VERSION with this module's string. strPostDataBuilder sends that value as
     * libver.
     */
    public OnestoreBilling(Activity act) {
        super(act);
        VERSION = Ver;
        isSuccessInitialize = false;
    }

    /**
     * Stores the session values and returns 1 at once. The real outcome arrives later through
     * resultPostInApp: either error 43 from the init chain, or the product list from
     * mQueryProductsListener.
     */
    @Override
    protected int iapInitialize(String[] productIDs, final String _appid,
            final boolean _autoVerify, final long _callbackRef) {
        LogI("iapInitialize");
        this.appid = _appid;
        this.autoVerify = _autoVerify;
        this.CallBackRef = _callbackRef;
        pids = productIDs;

        // The network post runs on its own thread, off the caller's thread. The endpoint string is
        // chosen from Utility by InApp.getServerState(): sandbox, staging or default.
        initThread = new Thread(new Runnable() {
            public void run() {
                String address = "";
                if (InApp.getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER) {
                    address = Utility.getString(27);
                } else if (InApp.getServerState() == ModuleManager.SERVER_STATE.STAGING_SERVER) {
                    address = Utility.getString(26);
                } else {
                    address = Utility.getString(25);
                }
                // Type 0 builds the init body with device fields and apiver but no purchase data,
                // because receipt is null here.
                String jsonPostData = strPostDataBuilder(0, null);
                String responseStr = sendToServer(jsonPostData, address);
                String onestore_license_key = "";
                // A null or empty reply, a reply without a non-empty onestore_license_key, or any
                // parse exception all end in the same error 43, "Initialize failed.", posted with
                // empty pid and uid.
                if (!TextUtils.isEmpty(responseStr)) {
                    JSONObject jsonObject;
                    try {
                        LogI("iapInitialize init network responseStr : " + responseStr);
                        jsonObject = new JSONObject(responseStr);
                        if (jsonObject.has("onestore_license_key") && !TextUtils.isEmpty(jsonObject.optString("onestore_license_key"))) {
                            onestore_license_key = jsonObject.optString("onestore_license_key");
                            // connect only starts the binding. The chain then continues in
                            // mServiceConnectionListener.onConnected, goes through the
                            // billing-support check, and ends with the product query.
                            mPurchaseClient = new PurchaseClient(activity, onestore_license_key);
                            mPurchaseClient.connect(mServiceConnectionListener);
                        } else {
                            LogI("iapInitialize not defined licenseKey");
                            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
                            resultPostInApp(3, "", 0, "", "", errorStateValue);
                        }
                    } catch (org.json.JSONException e) {
                        LogI("iapInitialize init network JSONException");
                        InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
                        resultPostInApp(3, "", 0, "", "", errorStateValue);
                        e.printStackTrace();
                    } catch (Exception e) {
                        LogI("iapInitialize init network Exception");
                        InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
                        resultPostInApp(3, "", 0, "", "", errorStateValue);
                        e.printStackTrace();
                    }
                } else {
                    // 네트워크 연결 실패
                    LogI("iapInitialize init network responseStr is null");
                    InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
                    resultPostInApp(3, "", 0, "", "", errorStateValue);
                }
            }
        });
        initThread.start();
        return 1;
    }

    /**
     * Clears the session fields and terminates the store client if one was created. Rows already
     * in the purchase and log tables are left untouched, so they are picked up again in a later
     * session.
     */
    @Override
    protected void iapUninitialize() {
        LogI("uninitialize");
        isStore = false;
        isSuccessInitialize = false;
        pids = null;
        allItemList = null;
        CallBackRef = 0;
        appid = "";
        if (mPurchaseClient != null) {
            mPurchaseClient.terminate();
        }
    }

    /**
     * Entering the store first finishes any purchase left in the database, after an info dialog,
     * and otherwise flushes pending log rows. The database is opened and closed only around the
     * two reads.
     */
    @Override
    protected void iapStoreStart() {
        LogI("StoreStart");
        isStore = true;
        BillingDatabase billingDatabase = new BillingDatabase(activity.getApplicationContext());
        String[][] previousPurchasedData = billingDatabase.getPurchaseData();
        String[][] logData = billingDatabase.getLogData();
        billingDatabase.close();

        // Pending purchases take priority. When both tables have rows, only the purchase is
        // processed here; the logs wait for iapStoreEnd or iapBuyFinish.
        if (previousPurchasedData != null && previousPurchasedData.length > 0) {
            LogI("StoreStart - Found previous progress.");
            showPreviousProgressInfoDialog(activity, new Runnable() {
                public void run() {
                    processPurchasedDataEx();
                }
            });
        } else if (logData != null && logData.length > 0) {
            sendLogEx();
        }
    }

    /**
     * Leaving the store only uploads pending log rows. Purchases still in the database are left
     * for the next store start or buy.
     */
    @Override
    protected void iapStoreEnd() {
        LogI("StoreEnd");
        isStore = false;
        BillingDatabase billingDatabase = new BillingDatabase(activity.getApplicationContext());
        String[][] logData = billingDatabase.getLogData();
        billingDatabase.close();
        if (logData != null && logData.length > 0) {
            sendLogEx();
        }
    }

    /**
     * Restore needs both an open store and a finished initialization. Outside the store it only
     * logs and posts nothing; before init completes it posts error 15 with the given uid.
     */
    @Override
    protected void iapRestoreItem(final String uid) {
        LogI("RestoreItem");
        if (isStore == false) {
            LogI("not in Store");
        } else {
            if (isSuccessInitialize) {
                // Saved for the restore callbacks, which report their failures against this uid.
                restoreUid = uid;
                // loadPurchase is started on the UI thread. Any exception thrown there is reported
                // as error 11 with the requested uid.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            loadPurchase();
                        } catch (Exception e) {
                            e.printStackTrace();
                            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", "11", "Wrong request data.");
                            resultPostInApp(3, "", 0, uid, "", errorStateValue);
                        }
                    }
                });
            } else {
                LogI("initialize failed");
                InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", "15", "Initialize setup error.");
                resultPostInApp(3, "", 0, uid, "", errorStateValue);
            }
        }
    }

    /**
     * A new purchase starts only when no earlier purchase row is pending. Otherwise the old row is
     * finished first and this request's pid, quantity and uid are not used, so the caller has to
     * buy again afterwards.
     */
    @Override
    protected void iapBuyItem(final String pid, final int quantity, final String uid, final String additionalInfo) {
        LogI("BuyItem");
        if (isSuccessInitialize) {
            BillingDatabase billingDatabase = new BillingDatabase(activity.getApplicationContext());
            String[][] previousPurchasedData = billingDatabase.getPurchaseData();
            billingDatabase.close();
            LogI("iapBuyItem, pid : " + pid);
            LogI("iapBuyItem, quantity : " + quantity);
            LogI("iapBuyItem, uid : " + uid);
            LogI("iapBuyItem, additionalInfo : " + additionalInfo);

            if (previousPurchasedData != null && previousPurchasedData.length > 0) {
                LogI("Found previous progress.");
                showPreviousProgressInfoDialog(activity, new Runnable() {
                    public void run() {
                        processPurchasedDataEx();
                    }
                });
            } else {
                // The spinner is shown here and again in requestPurchaseItemEx. Both show requests
                // are posted to the UI thread in order, so the second finds the first dialog
                // already showing and returns early.
                ProgressDialogShow();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The Bundle carries everything the later steps need. Quantity is stored
                        // as a string and parsed back with Integer.valueOf on every report, and a
                        // null or empty additionalInfo becomes an empty string.
                        Bundle selectItem = new Bundle();
                        selectItem.putString("pid", pid);
                        selectItem.putString("quantity", String.valueOf(quantity));
                        selectItem.putString("uid", uid);
                        selectItem.putString("additionalInfo", TextUtils.isEmpty(additionalInfo) ? "" : additionalInfo);
                        requestPurchaseItemEx(selectItem);
                    }
                });
            }
        } else {
            LogI("initialize failed");
            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", "15", "Initialize setup error.");
            resultPostInApp(3, "", 0, uid, "", errorStateValue);
        }
    }

    /**
     * Checks the request, then opens the store purchase screen. Each failure reports the request's
     * own pid, quantity, uid and additionalInfo, using error 15 when there is no client and 11
     * otherwise; a successful purchase goes on to consumeItem.
     */
    private void requestPurchaseItemEx(final Bundle selectItem) {
        LogI("requestPurchaseItemEx");
        LogI("requestPurchaseItemEx, selectItem : " + selectItem.toString());
        if (mPurchaseClient == null) {
            LogI("PurchaseClient is not initialized");
            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", "15", "Initialize setup error.");
            resultPostInApp(3, selectItem.getString("pid"), selectItem.containsKey("quantity") ? Integer.valueOf(selectItem.getString("quantity")).intValue() : 0, selectItem.getString("uid"), selectItem.getString("additionalInfo"), errorStateValue);
            return;
        }

        if (!checkValidation(selectItem)) {
            ProgressDialogDismiss();
            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", "11", "Wrong request data.");
            resultPostInApp(3, selectItem.getString("pid"), selectItem.containsKey("quantity") ? Integer.valueOf(selectItem.getString("quantity")).intValue() : 0, selectItem.getString("uid"), selectItem.getString("additionalInfo"), errorStateValue);
            return;
        }

        ProgressDialogShow();
        // The developer payload is JSON holding price, uid and additionalInfo. It comes back
        // inside PurchaseData, which is how a restore recovers uid and additionalInfo when no
        // request Bundle exists.
        boolean isSuccess = mPurchaseClient.launchPurchaseFlowAsync(IAP_API_VERSION, activity, PURCHASE_REQUEST_CODE, selectItem.getString("pid"), "",
                IapEnum.ProductType.IN_APP.getType(), getDeveloperPayload(selectItem), "", false, new PurchaseClient.PurchaseFlowListener() {
            public void onErrorSecurityException() {
                LogI("launchPurchaseFlowAsync onErrorSecurityException, 비정상 앱에서 결제가 요청되었습니다");

                ProgressDialogDismiss();
                InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", "11", "Error while purchasing");
                resultPostInApp(3, selectItem.getString("pid"), selectItem.containsKey("quantity") ? Integer.valueOf(selectItem.getString("quantity")).intValue() : 0, selectItem.getString("uid"), selectItem.getString("additionalInfo"), errorStateValue);
            }

            @Override
            public void onErrorRemoteException() {
                LogI("launchPurchaseFlowAsync onErrorRemoteException, 원스토어 서비스와 연결을 할 수 없습니다");

                ProgressDialogDismiss();
                InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", "11", "Error while purchasing");
                resultPostInApp(3, selectItem.getString("pid"), selectItem.containsKey("quantity") ? Integer.valueOf(selectItem.getString("quantity")).intValue() : 0, selectItem.getString("uid"), selectItem.getString("additionalInfo"), errorStateValue);
            }

            @Override
            public void onErrorNeedUpdateException() {
                LogI("launchPurchaseFlowAsync onErrorNeedUpdateException");

                ProgressDialogDismiss();
                InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", "11", "Error while purchasing");
                resultPostInApp(3, selectItem.getString("pid"), selectItem.containsKey("quantity") ? Integer.valueOf(selectItem.getString("quantity")).intValue() : 0, selectItem.getString("uid"), selectItem.getString("additionalInfo"), errorStateValue);
            }

            @Override
            public void onError(IapResult paramIapResult) {
                LogI("launchPurchaseFlowAsync onError, paramIapResult : " + paramIapResult.toString());

                ProgressDialogDismiss();
                // Only RESULT_USER_CANCELED gets its own message, "User Cancel". Both branches use
                // error code 11.
                if (paramIapResult.equals(IapResult.RESULT_USER_CANCELED)) {
                    InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", "11", "User Cancel");
                    resultPostInApp(3, selectItem.getString("pid"), selectItem.containsKey("quantity") ? Integer.valueOf(
                            selectItem.getString("quantity")).intValue() : 0, selectItem.getString("uid"), selectItem.getString("additionalInfo"),
                            errorStateValue);
                } else {
                    InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", "11", "Error while purchasing");
                    resultPostInApp(3, selectItem.getString("pid"), selectItem.containsKey("quantity") ? Integer.valueOf(
                            selectItem.getString("quantity")).intValue() : 0, selectItem.getString("uid"), selectItem.getString("additionalInfo"),
                            errorStateValue);
                }
            }

            @Override
            public void onSuccess(PurchaseData paramPurchaseData) {
                ProgressDialogDismiss();
                LogI("launchPurchaseFlowAsync onSuccess, paramPurchaseData : " + paramPurchaseData.toString());

                // A successful purchase is consumed at once so the product can be bought again.
                // The database row is written only after consumption succeeds, so a failed consume
                // leaves no row behind.
                consumeItem(paramPurchaseData, selectItem);
            }
        });
        // A false return from launchPurchaseFlowAsync is reported here as error 11. The spinner
        // shown above is not closed on this path.
        if (!isSuccess) {
            LogI("launchPurchaseFlowAsync listener is null");
            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", "11", "Error while purchasing, listener is null");
            resultPostInApp(3, selectItem.getString("pid"), selectItem.containsKey("quantity") ? Integer.valueOf(
                    selectItem.getString("quantity")).intValue() : 0, selectItem.getString("uid"), selectItem.getString("additionalInfo"), errorStateValue);
        }
    }

    /**
     * Consumes one purchase and records it. selectItem is the original buy request, or null when
     * called from a restore; in the null case uid and additionalInfo come from the developer
     * payload and quantity is fixed at "1".
     */
    private void consumeItem(final PurchaseData paramPurchaseData, final Bundle selectItem) {
        LogI("consumeItem() :: getProductId - " + paramPurchaseData.getProductId() + " getPurchaseId -" + paramPurchaseData.getPurchaseId());
        if (mPurchaseClient == null) {
            LogI("PurchaseClient is not initialized");
            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", "11", "Error while consuming.");
            resultPostInApp(3, selectItem.getString("pid"), selectItem.containsKey("quantity") ? Integer.valueOf(selectItem.getString("quantity")).intValue() : 0, selectItem.getString("uid"), selectItem.getString("additionalInfo"), errorStateValue);
        } else {
            mPurchaseClient.consumeAsync(IAP_API_VERSION, paramPurchaseData, new PurchaseClient.ConsumeListener() {
                public void onErrorSecurityException() {
                    LogI("consumeAsync onErrorSecurityException, 비정상 앱에서 결제가 요청되었습니다");

                    InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", "11", "Error while consuming.");
                    resultPostInApp(3, selectItem.getString("pid"), selectItem.containsKey("quantity") ? Integer.valueOf(selectItem.getString("quantity")).intValue() : 0, selectItem.getString("uid"), selectItem.getString("additionalInfo"), errorStateValue);
                }

                @Override
                public void onErrorRemoteException() {
                    LogI("consumeAsync onErrorRemoteException, 원스토어 서비스와 연결을 할 수 없습니다");

                    InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", "11", "Error while consuming.");
                    resultPostInApp(3, selectItem.getString("pid"), selectItem.containsKey("quantity") ? Integer.valueOf(selectItem.getString("quantity")).intValue() : 0, selectItem.getString("uid"), selectItem.getString("additionalInfo"), errorStateValue);
                }

                @Override
                public void onErrorNeedUpdateException() {
                    LogI("consumeAsync onErrorNeedUpdateException, 원스토어 서비스앱의 업데이트가 필요합니다");

                    InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", "11", "Error while consuming.");
                    resultPostInApp(3, selectItem.getString("pid"), selectItem.containsKey("quantity") ? Integer.valueOf(selectItem.getString("quantity")).intValue() : 0, selectItem.getString("uid"), selectItem.getString("additionalInfo"), errorStateValue);
                    // Besides reporting the error, this opens the store's update-or-install
                    // screen.
                    updateOrInstallOneStoreService();
                }

                @Override
                public void onError(IapResult paramIapResult) {
                    LogI("consumeAsync onError, " + paramIapResult.toString());

                    InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", "11", "Error while consuming.");
                    resultPostInApp(3, selectItem.getString("pid"), selectItem.containsKey("quantity") ? Integer.valueOf(selectItem.getString("quantity")).intValue() : 0, selectItem.getString("uid"), selectItem.getString("additionalInfo"), errorStateValue);
                }

                @Override
                public void onSuccess(PurchaseData consumedData) {
                    // With a request at hand, pid is taken from the store's data, while quantity,
                    // uid and additionalInfo come from the request.
                    if (selectItem != null) {
                        LogI("consumeItem selectedItem is not null, paramPurchaseData : " + consumedData.toString());

                        Bundle item = new Bundle();
                        item.putString("pid", consumedData.getProductId());
                        item.putString("quantity", selectItem.getString("quantity"));
                        item.putString("uid", selectItem.getString("uid"));
                        item.putString("additionalInfo", selectItem.getString("additionalInfo"));
                        // setDB stores the row in state onConsumed under a fresh hash key and
                        // raises isCBSuccess. processPurchasedDataEx then verifies the row and
                        // reports it.
                        String transactionData = getTransactionData(consumedData, item);
                        setDB("onConsumed", item, transactionData, "", "", "");
                        processPurchasedDataEx();
                    } else if (selectItem == null) {
                        LogI("consumeItem selectedItem is null, paramPurchaseData : " + consumedData.toString());

                        Bundle item = new Bundle();
                        item.putString("pid", consumedData.getProductId());
                        item.putString("quantity", "1");

                        try {
                            // Parses the payload written by getDeveloperPayload, e.g.
                            // {"price":1000,"uid":"u1"} gives uid "u1" and additionalInfo null. A
                            // key missing from the JSON becomes null, and an unparsable payload
                            // sets both values to null.
                            JSONObject jsonObject = new JSONObject(consumedData.getDeveloperPayload());
                            item.putString("uid", jsonObject.has("uid") ? jsonObject.optString("uid") : null);
                            item.putString("additionalInfo", jsonObject.has("additionalInfo") ? jsonObject.optString("additionalInfo") : null);
                        } catch (org.json.JSONException e) {
                            e.printStackTrace();
                            LogI("ConsumeListener onSuccess JSONException");
                            item.putString("uid", null);
                            item.putString("additionalInfo", null);
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogI("ConsumeListener onSuccess Exception");
                            item.putString("uid", null);
                            item.putString("additionalInfo", null);
                        }
                        String transactionData = getTransactionData(consumedData, item);
                        setDB("onConsumed", item, transactionData, "", "", "");
                        processPurchasedDataEx();
                    }
                }
            });
        }
    }

    /**
     * Finishes the first row returned by getPurchaseData on a worker thread. It verifies the row
     * with the server when autoVerify is set and then reports success or failure. Only row 0 is
     * handled per call, and a call made while a pass is still running is ignored.
     */
    private void processPurchasedDataEx() {
        LogI("processPurchasedDataEx");
        if ((sendThread != null) && (sendThread.isAlive())) {
            LogI("processPurchasedData - sendThread is Alive, return");
        } else {
            sendThread = new Thread(new Runnable() {
                public void run() {
                    BillingDatabase billingDatabase = new BillingDatabase(activity.getApplicationContext());
                    try {
                        ProgressDialogShow();
                        // Each row follows setDB's updatePurchase order: 0 hash, 1 pid, 2
                        // quantity, 3 uid, 4 transaction JSON, 5 state, 6 receipt, 7 verify, 8
                        // field2, 9 cached server reply, 10 additionalInfo.
                        String[][] purchasedData = billingDatabase.getPurchaseData();
                        if (purchasedData != null && purchasedData.length > 0) {
                            LogI("processPurchasedData(buy) - autoVerify : " + autoVerify);
                            for (int i = 0; i < purchasedData.length; i++) {
                                LogI("purchasedData[" + i + "][0] : " + purchasedData[i][0]);
                                LogI("purchasedData[" + i + "][1] : " + purchasedData[i][1]);
                                LogI("purchasedData[" + i + "][2] : " + purchasedData[i][2]);
                                LogI("purchasedData[" + i + "][3] : " + purchasedData[i][3]);
                                LogI("purchasedData[" + i + "][4] : " + purchasedData[i][4]);
                                LogI("purchasedData[" + i + "][5] : " + purchasedData[i][5]);
                                LogI("purchasedData[" + i + "][6] : " + purchasedData[i][6]);
                                LogI("purchasedData[" + i + "][7] : " + purchasedData[i][7]);
                                LogI("purchasedData[" + i + "][8] : " + purchasedData[i][8]);
                                LogI("purchasedData[" + i + "][9] : " + purchasedData[i][9]);
                                LogI("purchasedData[" + i + "][10] : " + purchasedData[i][10]);
                            }

                            // Rows not in state onConsumed are deleted and reported with code 3.
                            if ("onConsumed".compareTo(purchasedData[0][5]) == 0) {
                                LogI("onConsumed");
                                String result = "";
                                if (autoVerify) {
                                    // Column 9 caches the server reply, so a repeat pass, for
                                    // example from resume, reuses it instead of posting again. The
                                    // reply is written to the row before it is parsed.
                                    if (purchasedData[0][9] == null) {
                                        String address = "";
                                        if (InApp.getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER) {
                                            address = Utility.getString(23);
                                        } else if (InApp.getServerState() == ModuleManager.SERVER_STATE.STAGING_SERVER) {
                                            address = Utility.getString(4);
                                        } else {
                                            address = Utility.getString(3);
                                        }
                                        String jsonPostData = strPostDataBuilder(1, purchasedData[0]);
                                        result = sendToServer(jsonPostData, address);
                                        billingDatabase.updatePurchase(purchasedData[0][0], purchasedData[0][1], purchasedData[0][2], purchasedData[0][3], purchasedData[0][4], purchasedData[0][5], purchasedData[0][6],
                                                purchasedData[0][7], purchasedData[0][8], result, purchasedData[0][10]);
                                    } else {
                                        result = purchasedData[0][9];
                                    }
                                    // A null reply becomes "". Parsing that throws JSONException,
                                    // which clears the cached reply and reports error 8.
                                    if (result == null) result = "";
                                    try {
                                        JSONObject jsonObject = new JSONObject(result);
                                        int iResult = jsonObject.getInt("result");
                                        String iErrorMsg = jsonObject.optString("errormsg");
                                        LogI("ErrorMsg : " + iErrorMsg);

                                        // Reply codes: 0 reports success but keeps the row until
                                        // iapBuyFinish; 1 deletes the row and reports error 1; 2
                                        // and any other code clear column 9 so the next pass posts
                                        // again. For example, {"result":2} resets the cache and
                                        // posts error 2.
                                        switch (iResult) {
                                            case 0:
                                                billingDatabase.close();
                                                ProgressDialogDismiss();
                                                resultPostInApp(2, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], makeSuccessStateValue(purchasedData[0]));
                                                break;
                                            case 1:
                                                billingDatabase.deletePurchase(purchasedData[0][0]);
                                                billingDatabase.close();
                                                ProgressDialogDismiss();
                                                InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", "1", "검증 실패");
                                                resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], errorStateValue);
                                                break;
                                            case 2:
                                                billingDatabase.updatePurchase(purchasedData[0][0], purchasedData[0][1], purchasedData[0][2], purchasedData[0][3], purchasedData[0][4], purchasedData[0][5], purchasedData[0][6],
                                                        purchasedData[0][7], purchasedData[0][8], null, purchasedData[0][10]);
                                                billingDatabase.close();
                                                ProgressDialogDismiss();
                                                errorStateValue = new InAppCallback.ErrorStateValue("onestore", "2", "검증 요청이 원활하지 않습니다, 잠시 후 다시 시도해 주세요.");
                                                resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], errorStateValue);
                                                break;
                                            default:
                                                billingDatabase.updatePurchase(purchasedData[0][0], purchasedData[0][1], purchasedData[0][2], purchasedData[0][3], purchasedData[0][4], purchasedData[0][5], purchasedData[0][6],
                                                        purchasedData[0][7], purchasedData[0][8], null, purchasedData[0][10]);
                                                billingDatabase.close();
                                                ProgressDialogDismiss();
                                                errorStateValue = new InAppCallback.ErrorStateValue("onestore", "3", "서버 응답이 원활하지 않습니다, 잠시 후 다시 시도해 주세요.");
                                                resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], errorStateValue);
                                                break;
                                        }
                                    } catch (org.json.JSONException e) {
                                        e.printStackTrace();
                                        billingDatabase.updatePurchase(purchasedData[0][0], purchasedData[0][1], purchasedData[0][2], purchasedData[0][3], purchasedData[0][4], purchasedData[0][5], purchasedData[0][6],
                                                purchasedData[0][7], purchasedData[0][8], null, purchasedData[0][10]);
                                        billingDatabase.close();
                                        LogI("JSONObject Parse Failed : " + result);
                                        ProgressDialogDismiss();
                                        InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", "8", "Wrong receive data. Please try again.");
                                        resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], errorStateValue);
                                    }
                                } else {
                                    billingDatabase.close();
                                    ProgressDialogDismiss();
                                    resultPostInApp(2, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], makeSuccessStateValue(purchasedData[0]));
                                }
                            } else {
                                billingDatabase.deletePurchase(purchasedData[0][0]);
                                billingDatabase.close();
                                ProgressDialogDismiss();
                                resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], makeSuccessStateValue(purchasedData[0]));
                            }
                        } else {
                            LogI("purchasedData is nothing");
                        }
                    } catch (Exception e) {
                        LogI("processPurchasedDataEx exception");
                        e.printStackTrace();
                    } finally {
                        billingDatabase.close();
                        ProgressDialogDismiss();
                    }
                }
            });
            sendThread.start();
        }
    }

    /**
     * Called once the app has handled a success. The first purchase row becomes a type-2 log body
     * saved in the log table, the row is deleted, and sendLogEx uploads the log. Until this runs,
     * the row keeps sending new buys to the previous-progress dialog.
     */
    @Override
    protected void iapBuyFinish() {
        LogI("BuyFinish");
        BillingDatabase billingDatabase = new BillingDatabase(activity.getApplicationContext());
        String[][] purchasedData = billingDatabase.getPurchaseData();
        if (purchasedData != null) {
            try {
                if (purchasedData.length > 0) {
                    // The log body is built before the row is deleted because it reads uid, the
                    // transaction and additionalInfo from that row.
                    String strJsonPostData = strPostDataBuilder(2, purchasedData[0]);
                    billingDatabase.updateLogData(strJsonPostData);
                    billingDatabase.deletePurchase(purchasedData[0][0]);
                    billingDatabase.close();
                    sendLogEx();
                }
            } catch (Exception e) {
                LogI("BuyFinish exception");
                e.printStackTrace();
            } finally {
                billingDatabase.close();
            }
        }
        billingDatabase.close();
    }

    @Override
    protected void pause() {
        LogI("pause");
    }

    /**
     * Reruns processing after the app returns to the foreground when a consumed purchase was saved
     * in the meantime. The flag is cleared whether or not rows remain.
     */
    @Override
    protected void resume() {
        LogI("resume");
        if (isCBSuccess) {
            BillingDatabase billingDatabase = new BillingDatabase(activity.getApplicationContext());
            String[][] purchasedData = billingDatabase.getPurchaseData();
            billingDatabase.close();
            if (purchasedData != null && purchasedData.length > 0) {
                processPurchasedDataEx();
            }
            isCBSuccess = false;
        }
    }

    /**
     * Calls the base test-server switch. The runnable posted to the UI thread does no work.
     */
    @Override
    protected void iapUseTestServer() {
        super.iapUseTestServer();
        activity.runOnUiThread(new Runnable() {
            public void run() {
            }
        });
    }

    // -----------------------------Additional Function-----------------------------
    private boolean checkValidation(Bundle selectItem) {
        // Returns true only when both the app id given to iapInitialize and the pid are non-null
        // and non-empty. For example, appid "A1" with pid "" fails.
        String strApp_id = appid;
        String pid = selectItem.getString("pid");

        if (strApp_id == null || pid == null) {
            LogI("checkValidation false");
            return false;
        }

        if ("".compareTo(strApp_id) != 0 && "".compareTo(pid) != 0) {
            LogI("checkValidation true");
            return true;
        }
        LogI("checkValidation false");
        return false;
    }

    /**
     * Writes one purchase row keyed by a hash of the current time in milliseconds. The
     * server-reply column starts as null, so processPurchasedDataEx will post a verification. The
     * callers here pass empty strings for receipt, verify and field2.
     */
    private void setDB(String state, Bundle item, String transaction, String receipt, String verify, String field2) {
        isCBSuccess = true;
        BillingDatabase billingDatabase = new BillingDatabase(activity.getApplicationContext());
        String hash = DefaultBilling.makeHash(String.valueOf(System.currentTimeMillis()));
        billingDatabase.updatePurchase(hash, item.getString("pid"), item.getString("quantity"), item.getString("uid"), transaction, state, receipt, verify, field2, null, item.getString("additionalInfo"));
        billingDatabase.close();
        ProgressDialogDismiss();
    }

    /**
     * Uploads every stored log body to the log endpoint on a worker thread. A row is deleted only
     * when the reply's result is 0 or 2; a missing or unparsable reply leaves iResult at -1, so
     * that row is retried on the next upload.
     */
    private void sendLogEx() {
        LogI("sendLogEx");
        if ((logThread != null) && (logThread.isAlive())) {
            return;
        } else {
            logThread = new Thread(new Runnable() {
                public void run() {
                    BillingDatabase billingDatabase = new BillingDatabase(activity.getApplicationContext());
                    try {
                        String[][] log = billingDatabase.getLogData();
                        for (int i = 0; i < log.length; i++) {
                            LogI("logData[" + i + "][0] : " + log[i][0]);
                        }
                        if (log != null) {
                            String address = "";
                            if (InApp.getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER) {
                                address = Utility.getString(24);
                            } else if (InApp.getServerState() == ModuleManager.SERVER_STATE.STAGING_SERVER) {
                                address = Utility.getString(6);
                            } else {
                                address = Utility.getString(5);
                            }

                            for (int i = 0; i < log.length; i++) {
                                int iResult = -1;
                                String responseStr = "";
                                // Column 0 of a log row is the complete JSON body saved by
                                // iapBuyFinish, sent as is.
                                responseStr = sendToServer(log[i][0], address);
                                if (responseStr != null) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(responseStr);
                                        iResult = jsonObject.getInt("result");
                                        String iErrorMsg = jsonObject.optString("errormsg");
                                        LogI("ErrorMsg : " + iErrorMsg);
                                    } catch (org.json.JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    LogI("responseStr is null");
                                }

                                switch (iResult) {
                                    case 0: {
                                        billingDatabase.deleteLogData(log[i][0]);
                                        break;
                                    }
                                    case 2: {
                                        billingDatabase.deleteLogData(log[i][0]);
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        LogI("sendLogEx exception");
                        e.printStackTrace();
                    } finally {
                        billingDatabase.close();
                    }
                }
            });
            logThread.start();
        }
    }

    /**
     * The spinner is cancelable, so the user can close it with back while a network step is still
     * running.
     */
    private ProgressDialog onCreateProgressDialog() {
        ProgressDialog proDiag = new ProgressDialog(activity);
        proDiag.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        proDiag.setMessage("결제 정보를 확인하고 있습니다...");
        proDiag.setCancelable(true);
        return proDiag;
    }

    /**
     * The isShowing check prevents a second dialog while one is visible. A new dialog is then
     * created on the UI thread and replaces the static reference.
     */
    private synchronized void ProgressDialogShow() {
        LogI("Show Dialog");
        if (progressDialog != null && progressDialog.isShowing()) return;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    progressDialog = onCreateProgressDialog();
                    progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts to the UI thread and dismisses whatever dialog the static field holds. It does nothing
     * when no dialog has been created yet.
     */
    private synchronized void ProgressDialogDismiss() {
        LogI("Dismiss Dialog");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (progressDialog != null) progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the JSON body for the three server posts; paper selects the extra fields. receipt is
     * a purchase row as laid out in processPurchasedDataEx and must be non-null for types 1 and 2.
     * An exception stops filling fields, but the partly filled object is still returned.
     */
    private String strPostDataBuilder(int paper, String[] receipt) {
        LogI("strPostDataBuilder");

        String jsonPostData = "";
        JSONObject jsonObjectPostData = new JSONObject();
        String mdn = moduleData.getMobileDeviceNumber();
        moduleData.getMacAddress();
        try {
            jsonObjectPostData.put("market", "tstore");
            jsonObjectPostData.put("appid", moduleData.getAppID());
            jsonObjectPostData.put("appversion", moduleData.getAppVersion());
            jsonObjectPostData.put("device", moduleData.getDeviceModel());
            jsonObjectPostData.put("udid", GetUDID());
            jsonObjectPostData.put("osversion", moduleData.getOSVersion());
            jsonObjectPostData.put("country", moduleData.getCountry());
            jsonObjectPostData.put("language", moduleData.getLanguage());
            // mdn is added only when the module data can provide it.
            if (mdn != null) {
                jsonObjectPostData.put("mdn", mdn);
            }
            jsonObjectPostData.put("androidid", moduleData.getAndroidID());
            // uid comes from column 3 of the row and additionalInfo from column 10.
            if (receipt != null) {
                jsonObjectPostData.put("uid", receipt[3]);
            }
            jsonObjectPostData.put("did", moduleData.getDID());
            jsonObjectPostData.put("libver", VERSION);
            jsonObjectPostData.put("vid", getVID());
            if (receipt != null) {
                jsonObjectPostData.put("additionalInfo", receipt[10]);
            }

            // The module data helpers return the object to use afterwards, so the reference is
            // reassigned each time.
            jsonObjectPostData = moduleData.addNetworkDataFromJson(jsonObjectPostData);
            jsonObjectPostData = moduleData.addCookiesTypeData(jsonObjectPostData);

            // 0: init, 1: verify, 2: log
            switch (paper) {
                case 0: {
                    jsonObjectPostData.put("apiver", IAP_API_VERSION);
                }
                break;
                case 1:
                case 2: {
                    jsonObjectPostData.put("apiver", IAP_API_VERSION);
                    jsonObjectPostData.put("tstore_appid", this.appid);
                    // If column 4 holds the empty string left by a failed getTransactionData, this
                    // parse throws. The body then goes out without the transaction field.
                    JSONObject purchaseData = new JSONObject(receipt[4]); // receipt[4]에는 getTransactionData 함수가 리턴한 결과값이 들어가 있음
                    jsonObjectPostData.put("transaction", purchaseData);
                }
                break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogI("jsonObjectPostData : " + jsonObjectPostData.toString());
        jsonPostData = jsonObjectPostData.toString();
        return jsonPostData;
    }

    /**
     * Builds the success payload for resultPostInApp: a 46-slot array where only slots 0, 1 and 4
     * are filled. Slot 4 carries the transaction JSON from column 4 of the row.
     */
    private String[] makeSuccessStateValue(String[] purchasedData) {
        String[] result = new String[46];
        result[0] = String.valueOf(2);
        result[1] = "Tstore";
        result[4] = purchasedData[4];
        return result;
    }

    /**
     * Opens the store's update-or-install screen. It is used after the NeedUpdate errors from
     * connect, consume, login and the two queries.
     */
    private void updateOrInstallOneStoreService() {
        if (activity != null) {
            LogI("launchUpdateOrInstallFlow");
            PurchaseClient.launchUpdateOrInstallFlow(activity);
        } else {
            LogI("updateOrInstallOneStoreService activity is null");
        }
    }

    /**
     * Second init step, reached from onConnected. Its result goes to mBillingSupportedListener.
     */
    private void checkBillingSupportedAndLoadProducts() {
        LogI("checkBillingSupportedAndLoadProducts()");
        if (mPurchaseClient == null) {
            LogI("PurchaseClient is not initialized");
            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
            resultPostInApp(3, "", 0, "", "", errorStateValue);
            return;
        }
        mPurchaseClient.isBillingSupportedAsync(IAP_API_VERSION, mBillingSupportedListener);
    }

    /**
     * Asks the user with a yes/no dialog. Only "yes" starts the login flow, whose success resumes
     * the product query; "no" posts nothing, so initialization stays unfinished.
     */
    private void loadLoginFlow() {
        LogI("loadLoginFlow()");

        if (mPurchaseClient == null) {
            LogI("PurchaseClient is not initialized");
            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
            resultPostInApp(3, "", 0, "", "", errorStateValue);
            return;
        }

        alertDecision("원스토어 계정 정보를 확인 할 수 없습니다. 로그인 하시겠습니까?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean isSuccess = mPurchaseClient.launchLoginFlowAsync(IAP_API_VERSION, activity, LOGIN_REQUEST_CODE, mLoginFlowListener);
                if (!isSuccess) {
                    LogI("mLoginFlowListener is null");
                    InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
                    resultPostInApp(3, "", 0, "", "", errorStateValue);
                }
            }
        });
    }

    /**
     * Always posts to the UI thread, so it can be called from store callbacks on any thread.
     */
    public void alertDecision(final String message, final android.content.DialogInterface.OnClickListener posListener) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton("yes", posListener)
                        .setNegativeButton("no", null)
                        .create()
                        .show();
            }
        });
    }

    /**
     * Copies the IDs into a list for queryProductsAsync, e.g. {"a","b"} becomes [a, b]. pids must
     * be non-null.
     */
    private void loadAllProducts(String[] pids) {
        ArrayList<String> totalSkuList = new ArrayList<String>();
        int i = 0;
        for (String pid : pids) {
            totalSkuList.add(pids[i++]);
        }
        loadProducts(IapEnum.ProductType.IN_APP, totalSkuList);
    }

    /**
     * Product query for one type. The result goes to mQueryProductsListener, which finishes
     * initialization.
     */
    private void loadProducts(IapEnum.ProductType productType, ArrayList<String> skuList) {
        LogI("loadProducts");

        if (mPurchaseClient == null) {
            LogI("PurchaseClient is not initialized");
            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
            resultPostInApp(3, "", 0, "", "", errorStateValue);
            return;
        }

        mPurchaseClient.queryProductsAsync(IAP_API_VERSION, skuList, productType.getType(),
                mQueryProductsListener);
    }

    /**
     * Restore entry point. It queries owned purchases of the in-app type, and
     * mQueryPurchaseListener consumes each one returned.
     */
    private void loadPurchase() {
        LogI("loadPurchases()");
        loadPurchase(IapEnum.ProductType.IN_APP);
    }

    private void loadPurchase(IapEnum.ProductType productType) {
        LogI("loadPurchase() :: productType - " + productType.getType());
        if (mPurchaseClient == null) {
            LogI("PurchaseClient is not initialized");
            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", "11", "RestoreItem failed.");
            resultPostInApp(3, "", 0, restoreUid, "", errorStateValue);
            return;
        }
        // The spinner stays up until one of the query callbacks dismisses it.
        ProgressDialogShow();
        mPurchaseClient.queryPurchasesAsync(IAP_API_VERSION, productType.getType(),
                mQueryPurchaseListener);
    }

    PurchaseClient.ConsumeListener mConsumeListener = null;

    // 콜백
    PurchaseClient.ServiceConnectionListener mServiceConnectionListener = new PurchaseClient.ServiceConnectionListener() {
        // A connection that needs a store update fails init with error 43 and opens the update
        // screen.
        @Override
        public void onErrorNeedUpdateException() {
            LogI("ServiceConnectionListener onErrorNeedUpdateException");

            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
            resultPostInApp(3, "", 0, "", "", errorStateValue);
            updateOrInstallOneStoreService();
        }

        // A dropped connection is reported as error 43 even after initialization has already
        // succeeded.
        @Override
        public void onDisconnected() {
            LogI("ServiceConnectionListener onDisconnected");

            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
            resultPostInApp(3, "", 0, "", "", errorStateValue);
        }

        // A successful connection is the trigger for the billing-support check.
        @Override
        public void onConnected() {
            LogI("ServiceConnectionListener onConnected");

            checkBillingSupportedAndLoadProducts();
        }
    };

    // 콜백
    PurchaseClient.BillingSupportedListener mBillingSupportedListener = new PurchaseClient.BillingSupportedListener() {
        @Override
        public void onErrorSecurityException() {
            ProgressDialogDismiss();
            LogI("isBillingSupportedAsync onErrorSecurityException, 비정상 앱에서 결제가 요청되었습니다");

            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
            resultPostInApp(3, "", 0, "", "", errorStateValue);
        }

        @Override
        public void onErrorRemoteException() {
            ProgressDialogDismiss();
            LogI("isBillingSupportedAsync onErrorRemoteException, 원스토어 서비스와 연결을 할 수 없습니다");

            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
            resultPostInApp(3, "", 0, "", "", errorStateValue);
        }

        @Override
        public void onErrorNeedUpdateException() {
            ProgressDialogDismiss();
            LogI("isBillingSupportedAsync onErrorNeedUpdateException, 원스토어 서비스앱의 업데이트가 필요합니다");

            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
            resultPostInApp(3, "", 0, "", "", errorStateValue);
        }

        @Override
        public void onError(IapResult iapResult) {
            ProgressDialogDismiss();
            LogI("isBillingSupportedAsync onError, " + iapResult.toString());

            // Only the need-login result gets a second chance through loadLoginFlow. Any other
            // error ends initialization with error 43.
            if (IapResult.RESULT_NEED_LOGIN.equals(iapResult)) {
                loadLoginFlow();
            } else {
                InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
                resultPostInApp(3, "", 0, "", "", errorStateValue);
            }
        }

        // Billing is supported, so the products passed to iapInitialize are queried next.
        @Override
        public void onSuccess() {
            ProgressDialogDismiss();
            LogI("isBillingSupportedAsync onSuccess");

            loadAllProducts(pids);
        }
    };

    // 콜백
    PurchaseClient.LoginFlowListener mLoginFlowListener = new PurchaseClient.LoginFlowListener() {
        @Override
        public void onErrorSecurityException() {
            LogI("launchLoginFlowAsync onError, 비정상 앱에서 결제가 요청되었습니다");

            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
            resultPostInApp(3, "", 0, "", "", errorStateValue);
            ProgressDialogDismiss();
        }

        @Override
        public void onErrorRemoteException() {
            LogI("launchLoginFlowAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");

            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
            resultPostInApp(3, "", 0, "", "", errorStateValue);
            ProgressDialogDismiss();
        }

        @Override
        public void onErrorNeedUpdateException() {
            LogI("launchLoginFlowAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            ProgressDialogDismiss();

            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
            resultPostInApp(3, "", 0, "", "", errorStateValue);
            updateOrInstallOneStoreService();
        }

        @Override
        public void onError(IapResult iapResult) {
            LogI("launchLoginFlowAsync onError, " + iapResult.toString());

            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
            resultPostInApp(3, "", 0, "", "", errorStateValue);
            ProgressDialogDismiss();
        }

        // After login the support check is skipped and the flow goes straight to the product
        // query.
        @Override
        public void onSuccess() {
            LogI("launchLoginFlowAsync onSuccess");
            ProgressDialogDismiss();

            loadAllProducts(pids);
        }
    };

    // 콜백
    PurchaseClient.QueryProductsListener mQueryProductsListener = new PurchaseClient.QueryProductsListener() {
        @Override
        public void onSuccess(List<ProductDetail> paramList) {
            LogI("queryProductsAsync onSuccess, productDetails : " + paramList.toString());
            // Initialization counts as done as soon as the query returns, before the list is
            // checked. Buy and restore are therefore allowed even if the list step then reports
            // error 43.
            isSuccessInitialize = true;

            if (paramList != null) {
                try {
                    InAppCallback.ItemList[] itemList = new InAppCallback.ItemList[paramList.size()];
                    int i = 0;
                    for (ProductDetail detail : paramList) {
                        itemList[i] = new InAppCallback.ItemList();
                        itemList[i].productID = detail.getProductId();
                        itemList[i].formattedString = detail.getPrice();
                        itemList[i].localizedTitle = detail.getTitle();
                        itemList[i].localizedDescription = detail.getType();
                        i += 1;
                    }

                    // Posts the list with the product count in the quantity slot, then keeps the
                    // list for price lookups.
                    resultPostInApp(1, "", paramList.size(), "", "", itemList);
                    allItemList = itemList;
                } catch (Exception e) {
                    LogI("itemListData Exception : " + e.toString());

                    InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
                    resultPostInApp(3, "", 0, "", "", errorStateValue);
                    e.printStackTrace();
                }
            } else {
                LogI("productList is null");

                InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
                resultPostInApp(3, "", 0, "", "", errorStateValue);
            }
            ProgressDialogDismiss();
        }

        @Override
        public void onErrorRemoteException() {
            LogI("queryProductsAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
            ProgressDialogDismiss();

            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
            resultPostInApp(3, "", 0, "", "", errorStateValue);
        }

        @Override
        public void onErrorSecurityException() {
            LogI("queryProductsAsync onError, 비정상 앱에서 결제가 요청되었습니다");
            ProgressDialogDismiss();

            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
            resultPostInApp(3, "", 0, "", "", errorStateValue);
        }

        @Override
        public void onErrorNeedUpdateException() {
            LogI("queryProductsAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            ProgressDialogDismiss();

            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
            resultPostInApp(3, "", 0, "", "", errorStateValue);
            updateOrInstallOneStoreService();
        }

        @Override
        public void onError(IapResult iapResult) {
            LogI("queryProductsAsync onError, " + iapResult.toString());
            ProgressDialogDismiss();

            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", String.valueOf(43), "Initialize failed.");
            resultPostInApp(3, "", 0, "", "", errorStateValue);
        }
    };

    // 콜백
    PurchaseClient.QueryPurchaseListener mQueryPurchaseListener = new PurchaseClient.QueryPurchaseListener() {
        @Override
        public void onSuccess(List<PurchaseData> paramList, String paramString) {
            LogI("queryPurchasesAsync onSuccess, " + paramList.toString());
            ProgressDialogDismiss();

            // Only results of the in-app type are consumed. Any other type string is treated as a
            // restore failure.
            if (IapEnum.ProductType.IN_APP.getType().equalsIgnoreCase(paramString)) {
                onLoadPurchaseInApp(paramList);
            } else {
                InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", "11", "RestoreItem failed.");
                resultPostInApp(3, "", 0, restoreUid, "", errorStateValue);
            }
        }

        @Override
        public void onErrorRemoteException() {
            LogI("queryPurchasesAsync onErrorRemoteException, 원스토어 서비스와 연결을 할 수 없습니다");

            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", "11", "RestoreItem failed.");
            resultPostInApp(3, "", 0, restoreUid, "", errorStateValue);
            ProgressDialogDismiss();
        }

        @Override
        public void onErrorSecurityException() {
            LogI("queryPurchasesAsync onErrorSecurityException, 비정상 앱에서 결제가 요청되었습니다");

            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", "11", "RestoreItem failed.");
            resultPostInApp(3, "", 0, restoreUid, "", errorStateValue);
            ProgressDialogDismiss();
        }

        @Override
        public void onErrorNeedUpdateException() {
            LogI("queryPurchasesAsync onErrorNeedUpdateException, 원스토어 서비스앱의 업데이트가 필요합니다");
            ProgressDialogDismiss();

            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", "11", "RestoreItem failed.");
            resultPostInApp(3, "", 0, restoreUid, "", errorStateValue);
            updateOrInstallOneStoreService();
        }

        @Override
        public void onError(IapResult iapResult) {
            LogI("queryPurchasesAsync onError, " + iapResult.toString());

            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("onestore", "11", "RestoreItem failed.");
            resultPostInApp(3, "", 0, restoreUid, "", errorStateValue);
            ProgressDialogDismiss();
        }
    };

    /**
     * Each owned purchase is consumed with no request Bundle, so consumeItem rebuilds uid and
     * additionalInfo from the payload. Each successful consume calls processPurchasedDataEx, which
     * ignores calls while a pass is running; the remaining rows are finished by later calls.
     */
    private void onLoadPurchaseInApp(List<PurchaseData> paramList) {
        LogI("onLoadPurchaseInApp() :: purchaseDataList - " + paramList.toString());
        for (PurchaseData data : paramList) {
            consumeItem(data, null);
        }
    }

    /**
     * Passes the purchase screen's result to mPurchaseClient.handlePurchaseData when the code is
     * PURCHASE_REQUEST_CODE and resultCode is RESULT_OK (-1). A false return is only logged, and a
     * login result needs no handling here.
     */
    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {
        super.activityResult(requestCode, resultCode, data);
        LogI("OneStore activityResult, resultCode : " + requestCode);

        // The spinner is closed for every request and result code, including a cancel.
        ProgressDialogDismiss();

        if (requestCode == LOGIN_REQUEST_CODE) {
            LogI("OneStore activityResult user login");
        } else if (requestCode == PURCHASE_REQUEST_CODE) {
            if (resultCode == -1) {
                boolean isSuccess = mPurchaseClient.handlePurchaseData(data);
                if (!isSuccess) {
                    LogI("OneStore activityResult handlePurchaseData false");
                }
            } else {
                LogI("OneStore activityResult user cancled");
            }
        }
    }

    /**
     * Builds the transaction JSON that is stored in column 4 and later sent as "transaction": the
     * store's raw purchase_data string plus its signature. It also rebuilds a payload with price
     * and, when non-empty, uid and additionalInfo, and logs it with its byte size. Any exception
     * returns an empty string.
     */
    private String getTransactionData(PurchaseData data, Bundle selectItem) {
        LogI("getTransactionData");

        JSONObject jsonObjectPurchase = new JSONObject();
        JSONObject jsonObjectPurchaseData = new JSONObject();
        JSONObject jsonObjectDeveloperPayload = new JSONObject();
        try {
            JSONObject jsonDeveloperPayload = new JSONObject();
            // A null payload leaves an empty object, so optInt gives price 0 and the optString
            // checks find nothing.
            if (data.getDeveloperPayload() != null) {
                jsonDeveloperPayload = new JSONObject(data.getDeveloperPayload());
            } else {
                LogI("jsonDeveloperPayload is null");
            }

            jsonObjectPurchaseData.put("orderId", data.getOrderId());
            jsonObjectPurchaseData.put("packageName", data.getPackageName());
            jsonObjectPurchaseData.put("productId", data.getProductId());
            jsonObjectPurchaseData.put("purchaseTime", data.getPurchaseTime());
            jsonObjectPurchaseData.put("purchaseId", data.getPurchaseId());

            jsonObjectDeveloperPayload.put("price", jsonDeveloperPayload.optInt("price"));

            // uid and additionalInfo come from selectItem when one is given, otherwise from the
            // stored payload.
            if (selectItem != null) {
                if (!TextUtils.isEmpty(selectItem.getString("uid"))) {
                    jsonObjectDeveloperPayload.put("uid", selectItem.getString("uid"));
                }
            } else {
                if (!TextUtils.isEmpty(jsonDeveloperPayload.optString("uid"))) {
                    jsonObjectDeveloperPayload.put("uid", jsonDeveloperPayload.optString("uid"));
                }
            }

            if (selectItem != null) {
                if (!TextUtils.isEmpty(selectItem.getString("additionalInfo"))) {
                    jsonObjectDeveloperPayload.put("additionalInfo", selectItem.getString("additionalInfo"));
                }
            } else {
                if (!TextUtils.isEmpty(jsonDeveloperPayload.optString("additionalInfo"))) {
                    jsonObjectDeveloperPayload.put("additionalInfo", jsonDeveloperPayload.optString("additionalInfo"));
                }
            }

            byte[] bytes = jsonObjectDeveloperPayload.toString().getBytes();
            LogI("getTransactionData developerPayload : " + jsonObjectDeveloperPayload.toString() + ", payloadSize : " + bytes.length);

            jsonObjectPurchaseData.put("developerPayload", jsonObjectDeveloperPayload.toString());
            LogI("getTransactionData purchase_data : " + jsonObjectPurchaseData.toString());

            jsonObjectPurchase.put("purchase_data", data.getPurchaseData());
            jsonObjectPurchase.put("signature", data.getSignature());
            LogI("getTransactionData transaction : " + jsonObjectPurchase.toString());
            return jsonObjectPurchase.toString();
        } catch (JSONException e) {
            LogI("getTransactionData JSONException");
            e.printStackTrace();
        } catch (Exception e) {
            LogI("getTransactionData Exception");
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Payload sent with the purchase: the price looked up by pid, plus uid and additionalInfo when
     * non-empty. For example, a pid priced "1100" with uid "u7" gives {"price":1100,"uid":"u7"}.
     * If the pid is not in allItemList, or its price is not an integer string, Integer.valueOf
     * throws and the method returns an empty string.
     */
    private String getDeveloperPayload(Bundle selectItem) { // buyItem 호출
        LogI("getDeveloperPayload");
        JSONObject jsonObjectDeveloperPayload = new JSONObject();
        try {
            jsonObjectDeveloperPayload.put("price", Integer.valueOf(getPriceInItemList(selectItem.getString("pid"))));

            if (!TextUtils.isEmpty(selectItem.getString("uid"))) {
                jsonObjectDeveloperPayload.put("uid", selectItem.getString("uid"));
            }

            if (!TextUtils.isEmpty(selectItem.getString("additionalInfo"))) {
                jsonObjectDeveloperPayload.put("additionalInfo", selectItem.getString("additionalInfo"));
            }

            LogI("getDeveloperPayload data : " + jsonObjectDeveloperPayload.toString());
            return jsonObjectDeveloperPayload.toString();
        } catch (org.json.JSONException e) {
            LogI("getDeveloperPayload JSONException");
            e.printStackTrace();
        } catch (Exception e) {
            LogI("getDeveloperPayload exception");
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Linear search over the cached product list for an exact pid match. It returns that product's
     * price string, or an empty string when the list is null or has no match.
     */
    private String getPriceInItemList(String pid) {
        if (allItemList != null) {
            for (int i = 0; i < allItemList.length; i++) {
                if (allItemList[i].productID.equals(pid)) {
                    return allItemList[i].formattedString;
                }
            }
        }
        return "";
    }
}

/*
 * Connects the module's billing calls to the Amazon in-app purchasing SDK and carries each
 * purchase through a local BillingDatabase. Buy and restore requests go to PurchasingService, and
 * the AmazonInAppListener callbacks store each outcome as a purchase row with a numeric state.
 * processPurchasedData then runs on a worker thread: with autoVerify it verifies rows with a
 * server and moves them to the sended and log tables, and it reports rows through resultPostInApp.
 * iapBuyFinish removes the first reported row and starts the next pass, or flushes logs with
 * sendLog. Request details, the pause flag and the guard threads are static, so all instances
 * share them.
 */
package com.daldavel.module.inapp.amazon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.daldavel.module.inapp.DefaultBilling;
import com.daldavel.module.inapp.InApp;
import com.daldavel.module.inapp.InAppCallback;
import com.daldavel.module.manager.ModuleManager;

import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and sets statics inherited from DefaultBilling (activity, appid, CallBackRef, moduleData,
 * VERSION); autoVerify is the one inherited value read per instance.
 */
public class AmazonBilling extends DefaultBilling {
    /**
     * Same string the constructor copies into DefaultBilling.VERSION, which strPostDataBuilder
     * sends as libver.
     */
    public static final String Ver = "2.17.4";
    /**
     * Set once onPurchaseResponse has stored its row. resume uses it to start the pass that was
     * skipped while paused, and the worker in processPurchasedData clears it when it ends.
     */
    private static boolean isCBSuccess;
    /**
     * True while a restore is in progress. It blocks a second iapRestoreItem until
     * onPurchaseUpdatesResponse finishes paging or fails.
     */
    private static boolean useRestoring;

    /**
     * pid, quantity, uid and additionalInfo hold the arguments of the latest iapBuyItem, because
     * onPurchaseResponse reads them to fill the row it writes; a later buy overwrites them. uid is
     * also replaced by iapRestoreItem, and it goes into every post body as the uid field.
     */
    private static String pid;
    private static int quantity;
    private static String uid;
    private static String additionalInfo;

    /**
     * Skus passed to iapInitialize; onProductDataResponse builds the item list in this order.
     */
    private static String[] pids;
    private static AmazonInAppListener amazoninappListener;
    /**
     * Worker started by processPurchasedData. While it is alive, further calls return at once and
     * leave new rows in the database for a later pass.
     */
    private static Thread sendThread;
    /**
     * Set by pause and cleared by resume; while it is true, onPurchaseResponse stores its row but
     * does not start processing.
     */
    private static boolean isPause;
    /**
     * Shared dialog, created and dismissed on the UI thread by ProgressDialogShow and
     * ProgressDialogDismiss.
     */
    private static ProgressDialog progressDialog;

    /**
     * Last item list built by onProductDataResponse, which getItemPrice searches for prices. It is
     * null until product data has arrived.
     */
    private InAppCallback.ItemList[] copyItemList;
    /**
     * Worker started by sendLog, guarded the same way as sendThread.
     */
    private static Thread logThread;

    static {
        // The request statics start as empty strings rather than null, so rows and post bodies
        // built before any buy or restore hold "" in those places.
        AmazonBilling.quantity = 0;
        AmazonBilling.uid = "";
        AmazonBilling.additionalInfo = "";
        AmazonBilling.pid = "";
    }

    /**
     * Each construction replaces the shared listener. The listener reaches copyItemList,
     * getItemPrice and processPurchasedData of the instance that built it, and iapInitialize
     * registers whichever listener is current.
     */
    public AmazonBilling(final Activity activity) {
        super(activity);
        this.copyItemList = null;
        DefaultBilling.VERSION = "2.17.4";
        AmazonBilling.amazoninappListener = new AmazonInAppListener();
    }

    @Override
    protected int iapInitialize(final String[] groupId, final String appid, final boolean autoVerify, final long CallBackRef) {
        LogI("initialize");

        AmazonBilling.appid = appid;
        this.autoVerify = autoVerify;
        DefaultBilling.CallBackRef = CallBackRef;
        // Registered before the product request below, so that request's answer has a listener to
        // reach.
        PurchasingService.registerListener(activity, (PurchasingListener) AmazonBilling.amazoninappListener);
        LogI("IS_SANDBOX_MODE:" + PurchasingService.IS_SANDBOX_MODE);
        AmazonBilling.pids = groupId;
        // With pids null, onProductDataResponse also returns early, so no item list is ever
        // reported.
        if (AmazonBilling.pids != null) {
            final HashSet<String> productSkus = new HashSet<String>();
            for (int i = 0; i < AmazonBilling.pids.length; ++i) {
                productSkus.add(AmazonBilling.pids[i]);
            }
            PurchasingService.getProductData(productSkus);
        }
        return 1;
    }

    @Override
    protected void iapUninitialize() {
        LogI("uninitialize");
        final long callBackRef = 0L;
        DefaultBilling.CallBackRef = callBackRef;
        AmazonBilling.appid = "";
    }

    @Override
    protected void iapStoreStart() {
        LogI("StoreStart");
        final BillingDatabase billingDatabase = new BillingDatabase(activity.getApplicationContext());
        if (autoVerify) {
            final String[][] sendedData = billingDatabase.getSendedData();
            final String[][] logData = billingDatabase.getLogData();
            billingDatabase.close();
            if (sendedData != null && sendedData.length > 0) {
                LogI("StoreStart - Found previous progress.");
                DefaultBilling.showPreviousProgressInfoDialog(AmazonBilling.activity, new Runnable() {
                    @Override
                    public void run() {
                        AmazonBilling.this.processPurchasedData();
                    }
                });
            } else if (logData != null && logData.length > 0) {
                sendLog();
            }
        } else {
            final String[][] purchaseData = billingDatabase.getPurchaseData();
            final String[][] logData = billingDatabase.getLogData();
            billingDatabase.close();
            if (purchaseData != null && purchaseData.length > 0) {
                LogI("StoreStart - Found previous progress.");
                DefaultBilling.showPreviousProgressInfoDialog(AmazonBilling.activity, new Runnable() {
                    @Override
                    public void run() {
                        AmazonBilling.this.processPurchasedData();
                    }
                });
            } else if (logData != null && logData.length > 0) {
                sendLog();
            }
        }
    }

    @Override
    protected void iapStoreEnd() {
        LogI("StoreEnd");
        final BillingDatabase billingDatabase = new BillingDatabase(activity.getApplicationContext());
        final String[][] logData = billingDatabase.getLogData();
        billingDatabase.close();
        if (logData != null && logData.length > 0) {
            sendLog();
        }
    }

    @Override
    protected void iapRestoreItem(final String userId) {
        LogI("RestoreItem");
        if (!checkNetworkState()) {
            return;
        }
        if (AmazonBilling.useRestoring) {
            LogI("Now being restored...");
            return;
        }
        AmazonBilling.useRestoring = true;
        AmazonBilling.uid = userId;
        // The answer arrives in onPurchaseUpdatesResponse, which clears useRestoring once there
        // are no more pages or the request fails.
        PurchasingService.getPurchaseUpdates(false);
    }

    @Override
    protected void iapBuyItem(final String pid, final int quantity, final String uid, final String additionalInfo) {
        LogI("BuyItem");
        final BillingDatabase billingDatabase = new BillingDatabase(activity.getApplicationContext());
        final String[][] purchaseData = billingDatabase.getPurchaseData();
        billingDatabase.close();
        if (purchaseData != null && purchaseData.length > 0) {
            LogI("Found previous progress.");
            DefaultBilling.showPreviousProgressInfoDialog(AmazonBilling.activity, new Runnable() {
                @Override
                public void run() {
                    AmazonBilling.this.processPurchasedData();
                }
            });
            return;
        }
        AmazonBilling.pid = pid;
        AmazonBilling.quantity = quantity;
        AmazonBilling.uid = uid;
        AmazonBilling.additionalInfo = additionalInfo;
        PurchasingService.purchase(pid);
    }

    @Override
    protected void iapBuyFinish() {
        LogI("BuyFinish, Receive CB");
        final boolean autoVerify = this.autoVerify;
        final BillingDatabase billingDatabase = new BillingDatabase(activity.getApplicationContext());
        try {
            if (autoVerify) {
                final String[][] sendedData = billingDatabase.getSendedData();
                if (sendedData != null && sendedData.length > 0) {
                    // Column 0 of a sended row is its id, the SHA-1 hex written in
                    // processPurchasedData.
                    billingDatabase.deleteSendedData(sendedData[0][0]);
                    billingDatabase.close();
                    // length counts the rows read before the delete, so a value above 1 means at
                    // least one row is still stored.
                    if (sendedData.length > 1) {
                        this.processPurchasedData();
                    }
                    else {
                        this.sendLog();
                    }
                }
                return;
            }
            final String[][] purchaseData = billingDatabase.getPurchaseData();
            if (purchaseData != null && purchaseData.length > 0) {
                // Columns follow updatePurchase's argument order: 1 store user id, 2 receipt id, 3
                // sku, 6 request id, 10 marketplace, 9 additionalInfo, 11 price.
                final String postData = this.strPostDataBuilder(2, purchaseData[0][1], purchaseData[0][2], purchaseData[0][3], purchaseData[0][6], purchaseData[0][10], purchaseData[0][9], purchaseData[0][11]);
                billingDatabase.updateLogData(DefaultBilling.makeHash(postData), postData);
                billingDatabase.deletePurchase(purchaseData[0][0]);
                billingDatabase.close();
                if (purchaseData.length > 1) {
                    this.processPurchasedData();
                } else {
                    this.sendLog();
                }
            }
        } finally {
            billingDatabase.close();
        }
    }

    @Override
    protected void pause() {
        LogI("pause");
        AmazonBilling.isPause = true;
    }

    @Override
    protected void resume() {
        LogI("resume");
        AmazonBilling.isPause = false;
        PurchasingService.getUserData();
        if (AmazonBilling.isCBSuccess) {
            LogI("resume = onPurchaseStateChange");
            this.processPurchasedData();
            AmazonBilling.useRestoring = false;
            AmazonBilling.isCBSuccess = false;
        }
    }

    /**
     * Runs one pass over the purchase table on a worker thread, with a progress dialog shown. Each
     * row is handled by its state: 2 (bought) and 5 (restored) are reported directly without
     * autoVerify, or verified with the server and moved to the sended table with it; 3, 4 and
     * unreadable states are reported as errors and deleted. With autoVerify the sended rows are
     * reported afterwards. A call made while the worker is alive is dropped.
     */
    private void processPurchasedData() {
        LogI("processPurchasedData");

        if ((AmazonBilling.sendThread != null) && (AmazonBilling.sendThread.isAlive())) {
                LogI("processPurchasedData - sendThread is Alive, return");
                return;
        }

        // Everything in this Runnable runs off the UI thread, so dialog changes are posted through
        // runOnUiThread.
        AmazonBilling.sendThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    BillingDatabase billingDatabase = new BillingDatabase(activity.getApplicationContext());
                    try {
                        ProgressDialogShow();

                        final String[][] purchasedData = billingDatabase.getPurchaseData();

                        LogI("processPurchasedData(buy) - autoVerify : " + autoVerify);

                        // Column layout, in updatePurchase's argument order: 0 row id, 1 store
                        // user id, 2 receipt id, 3 sku, 4 state, 5 cached server response, 6
                        // request id, 7 quantity, 8 uid, 9 additionalInfo, 10 marketplace, 11
                        // price.
                        if (purchasedData != null){
                            for(int k=0; k < purchasedData.length; k++){
                                LogI("purchasedData[" + k + "][0] : " + purchasedData[k][0]);
                                LogI("purchasedData[" + k + "][1] : " + purchasedData[k][1]);
                                LogI("purchasedData[" + k + "][2] : " + purchasedData[k][2]);
                                LogI("purchasedData[" + k + "][3] : " + purchasedData[k][3]);
                                LogI("purchasedData[" + k + "][4] : " + purchasedData[k][4]);
                                LogI("purchasedData[" + k + "][5] : " + purchasedData[k][5]);
                                LogI("purchasedData[" + k + "][6] : " + purchasedData[k][6]); 
                                LogI("purchasedData[" + k + "][7] : " + purchasedData[k][7]); 
                                LogI("purchasedData[" + k + "][8] : " + purchasedData[k][8]); 
                                LogI("purchasedData[" + k + "][9] : " + purchasedData[k][9]);
                                LogI("purchasedData[" + k + "][10] : " + purchasedData[k][10]);
                                LogI("purchasedData[" + k + "][11] : " + purchasedData[k][11]);
                            }
                        }

                        // Each row is wrapped in its own try, so an exception in one row is
                        // printed and the loop goes on to the next.
                        for(int i=0; i < purchasedData.length; i++) {
                            try {
                                int purchase;
                                try {
                                    // A missing or non-numeric state becomes -2, which lands in
                                    // the default branch: the row is deleted and reported as error
                                    // 6.
                                    purchase = Integer.parseInt(purchasedData[i][4]);
                                } catch (Exception e) {
                                    LogI("Purchase state is invailed");
                                    purchase = -2;
                                }

                                int itemQuantity;
                                try {
                                    // -1 marks an unreadable quantity and is passed on to the
                                    // callback as it is.
                                    itemQuantity = Integer.valueOf(purchasedData[i][7]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    itemQuantity = -1;
                                }

                                LogI("purchaseState : " + purchase);
                                switch (purchase) {
                                    case 2:
                                    // State 2 is a completed buy and 5 a restored or already owned
                                    // item, as written by the listener.
                                    case 5: {
                                        // Without autoVerify, rows are reported unverified. A
                                        // state-2 row stays in the table until iapBuyFinish
                                        // deletes it, while a state-5 row is deleted here. The
                                        // break only leaves the switch, so every row is reported
                                        // in this pass.
                                        if (!autoVerify) {
                                            if (purchase == 5) {
                                                billingDatabase.deletePurchase(purchasedData[i][0]);
                                            }
                                            ProgressDialogDismiss();
                                            resultPostInApp(purchase, purchasedData[i][3], itemQuantity, purchasedData[i][8], purchasedData[i][9], makeSuccessStateValue(2, purchasedData[i]));
                                            break;
                                        }

                                        // A restore result without a product id is reported without verification.
                                        if (purchase == 5 && TextUtils.isEmpty(purchasedData[i][3])) {
                                            billingDatabase.deletePurchase(purchasedData[i][0]);
                                            ProgressDialogDismiss();
                                            resultPostInApp(purchase, purchasedData[i][3], itemQuantity, purchasedData[i][8], purchasedData[i][9], makeSuccessStateValue(2, purchasedData[i]));
                                            break;
                                        }

                                        // Column 5 caches the server response. When it is null,
                                        // the receipt is posted as a type-1 body to the verify URL
                                        // picked by InApp.getServerState. When it is set, the
                                        // stored answer is reused and nothing is sent.
                                        String jsonReceedString = purchasedData[i][5];
                                        if (jsonReceedString == null) {
                                            final String urlStr = (InApp.getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER)
                                                ? Utility.getString(29) : ((InApp.getServerState() == ModuleManager.SERVER_STATE.STAGING_SERVER) ? Utility.getString(5) : Utility.getString(4));
                                            jsonReceedString = sendToServer(strPostDataBuilder(1, purchasedData[i][1], purchasedData[i][2], purchasedData[i][3], purchasedData[i][6], purchasedData[i][10], purchasedData[i][9], purchasedData[i][11]), urlStr);
                                            LogI("responseStr : " + jsonReceedString);
                                            // Keep the server response so a later run does not resend the receipt.
                                            billingDatabase.updatePurchase(purchasedData[i][0], purchasedData[i][1], purchasedData[i][2], purchasedData[i][3], purchasedData[i][4], jsonReceedString, purchasedData[i][6], purchasedData[i][7], purchasedData[i][8], purchasedData[i][9], purchasedData[i][10], purchasedData[i][11]);
                                        } else {
                                            LogI("purchase[" + i + "][5] : " + purchasedData[i][5]);
                                        }
                                        // A null response becomes "", which fails to parse below
                                        // and so ends in the default error branch.
                                        if (jsonReceedString == null) {
                                            jsonReceedString = "";
                                        }

                                        // result stays -1 when the text is not JSON or has no int
                                        // result key, because getInt throws in both cases; -1 goes
                                        // to the default branch.
                                        int result = -1;
                                        String errorMsg;
                                        try {
                                            final JSONObject jsonObjectFromServer = new JSONObject(jsonReceedString);
                                            result = jsonObjectFromServer.getInt("result");
                                            errorMsg = jsonObjectFromServer.optString("errormsg");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            // Clearing column 5 makes the next pass post the
                                            // receipt again instead of reusing an answer that
                                            // could not be read.
                                            billingDatabase.updatePurchase(purchasedData[i][0], purchasedData[i][1], purchasedData[i][2], purchasedData[i][3], purchasedData[i][4], (String) null, purchasedData[i][6], purchasedData[i][7], purchasedData[i][8], purchasedData[i][9], purchasedData[i][10], purchasedData[i][11]);
                                            LogI("JSONObject Parse Failed" + jsonReceedString);
                                            errorMsg = "";
                                        }

                                        switch (result) {
                                            // Result 0 is a verified receipt. The row moves to the
                                            // sended table under a new id, a type-2 log body is
                                            // queued for buys only (state 5 skips it), and the
                                            // purchase row is deleted.
                                            case 0: {
                                                try {
                                                    // The sended id is the lowercase hex SHA-1 of the
                                                    // purchase row id. The 20 digest bytes become 40
                                                    // characters, two per byte; for example byte 10
                                                    // gives "0a" and byte -1 gives "ff".
                                                    final MessageDigest digest = MessageDigest.getInstance("SHA-1");
                                                    digest.update(purchasedData[i][0].toString().getBytes());
                                                    final byte[] hashBytes = digest.digest();
                                                    String sendedId = "";
                                                    for (int j = 0; j < hashBytes.length; j++) {
                                                        sendedId = sendedId + String.format("%02x", Byte.valueOf(hashBytes[j]));
                                                    }
                                                    // The argument order differs from updatePurchase:
                                                    // id, store user id, state, sku, uid, receipt id,
                                                    // null, request id, quantity, uid, additionalInfo,
                                                    // marketplace, price. The report loop below and
                                                    // makeSuccessStateValue type 1 read this layout.
                                                    billingDatabase.updateSendedData(sendedId, purchasedData[i][1], purchasedData[i][4], purchasedData[i][3], purchasedData[i][8], purchasedData[i][2], (String) null, purchasedData[i][6], purchasedData[i][7], purchasedData[i][8], purchasedData[i][9], purchasedData[i][10], purchasedData[i][11]);
                                                    final String logPostData = strPostDataBuilder(2, purchasedData[i][1], purchasedData[i][2], purchasedData[i][3], purchasedData[i][6], purchasedData[i][10], purchasedData[i][9], purchasedData[i][11]);
                                                    if (purchase != 5) {
                                                        billingDatabase.updateLogData(DefaultBilling.makeHash(logPostData), logPostData);
                                                    }
                                                    billingDatabase.deletePurchase(purchasedData[i][0]);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                            }
                                            // Result 1 is a rejected receipt: the row is dropped
                                            // and reported as error 1.
                                            case 1: {
                                                LogI("Buy Failed : Verification failed - " + errorMsg);
                                                billingDatabase.deletePurchase(purchasedData[i][0]);
                                                ProgressDialogDismiss();
                                                resultPostInApp(3, purchasedData[i][3], itemQuantity, purchasedData[i][8], purchasedData[i][9], new InAppCallback.ErrorStateValue("c2s", "1", "Verification failed."));
                                                break;
                                            }
                                            // Result 2 keeps the row but clears its cached
                                            // response, so a later pass posts the receipt again;
                                            // the caller gets error 2.
                                            case 2: {
                                                LogI("Buy Failed : System is being checked - " + errorMsg);
                                                billingDatabase.updatePurchase(purchasedData[i][0], purchasedData[i][1], purchasedData[i][2], purchasedData[i][3], purchasedData[i][4], (String) null, purchasedData[i][6], purchasedData[i][7], purchasedData[i][8], purchasedData[i][9], purchasedData[i][10], purchasedData[i][11]);
                                                ProgressDialogDismiss();
                                                resultPostInApp(3, purchasedData[i][3], itemQuantity, purchasedData[i][8], purchasedData[i][9], new InAppCallback.ErrorStateValue("c2s", "2", "System is being checked. Please try again later."));
                                                break;
                                            }
                                            // Any other result, -1 included, is handled like 2 but
                                            // reported as error 3.
                                            default: {
                                                LogI("Buy Failed : Error - default");
                                                billingDatabase.updatePurchase(purchasedData[i][0], purchasedData[i][1], purchasedData[i][2], purchasedData[i][3], purchasedData[i][4], (String) null, purchasedData[i][6], purchasedData[i][7], purchasedData[i][8], purchasedData[i][9], purchasedData[i][10], purchasedData[i][11]);
                                                ProgressDialogDismiss();
                                                resultPostInApp(3, purchasedData[i][3], itemQuantity, purchasedData[i][8], purchasedData[i][9], new InAppCallback.ErrorStateValue("c2s", "3", "System is being checked."));
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    // State 3 is what onPurchaseResponse writes for an invalid sku
                                    // or a failed or unsupported request; the row is dropped and
                                    // reported as error 7.
                                    case 3: {
                                        LogI("Buy Failed : Error - Buy Failed");
                                        billingDatabase.deletePurchase(purchasedData[i][0]);
                                        ProgressDialogDismiss();
                                        resultPostInApp(3, purchasedData[i][3], itemQuantity, purchasedData[i][8], purchasedData[i][9], new InAppCallback.ErrorStateValue("c2s", "7", "Buy failed."));
                                        break;
                                    }
                                    // State 4 is reported as a market cancel, error 4, and its row
                                    // is dropped.
                                    case 4: {
                                        LogI("Buy Failed : Error - Canceled");
                                        billingDatabase.deletePurchase(purchasedData[i][0]);
                                        ProgressDialogDismiss();
                                        resultPostInApp(3, purchasedData[i][3], itemQuantity, purchasedData[i][8], purchasedData[i][9], new InAppCallback.ErrorStateValue("c2s", "4", "Market canceled."));
                                        break;
                                    }
                                    default: {
                                        LogI("Buy Failed : purchaseState Nothing");
                                        billingDatabase.deletePurchase(purchasedData[i][0]);
                                        ProgressDialogDismiss();
                                        resultPostInApp(3, purchasedData[i][3], itemQuantity, purchasedData[i][8], purchasedData[i][9], new InAppCallback.ErrorStateValue("c2s", "6", "PurchaseState Nothing."));
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // This phase reads the sended table after the loop, so it covers rows
                        // moved in this pass as well as rows left from earlier passes.
                        if (autoVerify) {
                            final String[][] sendedData = billingDatabase.getSendedData();
                            if (sendedData != null && sendedData.length != 0) {
                                LogI("sendedData");
                                for(int i=0; i < sendedData.length; i++) {
                                    LogI("sendedData[" + i + "][0]  : " + sendedData[i][0]);
                                    LogI("sendedData[" + i + "][1]  : " + sendedData[i][1]);
                                    LogI("sendedData[" + i + "][2]  : " + sendedData[i][2]);
                                    LogI("sendedData[" + i + "][3]  : " + sendedData[i][3]);
                                    LogI("sendedData[" + i + "][4]  : " + sendedData[i][4]);
                                    LogI("sendedData[" + i + "][5]  : " + sendedData[i][5]);
                                    LogI("sendedData[" + i + "][6]  : " + sendedData[i][6]);
                                    LogI("sendedData[" + i + "][7]  : " + sendedData[i][7]); 
                                    LogI("sendedData[" + i + "][8]  : " + sendedData[i][8]); 
                                    LogI("sendedData[" + i + "][9]  : " + sendedData[i][9]);
                                    LogI("sendedData[" + i + "][10] : " + sendedData[i][10]);
                                    LogI("sendedData[" + i + "][11] : " + sendedData[i][11]);
                                }

                                try {
                                    for (int i = 0; i < sendedData.length; i++) {
                                        ProgressDialogDismiss();
                                        int itemQuantity;
                                        try {
                                            // In the sended layout quantity sits in column 8, one
                                            // place later than in the purchase table.
                                            itemQuantity = Integer.valueOf(sendedData[i][8]);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            itemQuantity = -1;
                                        }
                                        // A bought item is reported alone; the next one follows after iapBuyFinish.
                                        if (String.valueOf(2).equals(sendedData[i][2])) {
                                            // In this layout columns 9 and 10 hold uid and
                                            // additionalInfo. The row itself stays until
                                            // iapBuyFinish deletes it.
                                            resultPostInApp(2, sendedData[i][3], itemQuantity, sendedData[i][9], sendedData[i][10], makeSuccessStateValue(1, sendedData[i]));
                                            break;
                                        }
                                        // Restored rows are reported and deleted one after
                                        // another. For example, with sended states 5, 5, 2, 5 the
                                        // first two are reported and deleted, the third is
                                        // reported, the loop stops, and the fourth waits for a
                                        // later pass.
                                        if (String.valueOf(5).equals(sendedData[i][2])) {
                                            resultPostInApp(5, sendedData[i][3], itemQuantity, sendedData[i][9], sendedData[i][10], makeSuccessStateValue(1, sendedData[i]));
                                            billingDatabase.deleteSendedData(sendedData[i][0]);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } finally {
                        // These run even when the pass throws. Clearing isCBSuccess here stops
                        // resume from starting the same pass again.
                        billingDatabase.close();
                        ProgressDialogDismiss();
                        AmazonBilling.isCBSuccess = false;
                    }
                }
            });
        AmazonBilling.sendThread.start();
    }

    /**
     * Posts each queued log body to the log URL on a worker thread, one request per row. Rows
     * answered with result 0 or 2 are deleted. Any other result, a null response or an unparsable
     * one keeps the row for the next sendLog from store start, store end or iapBuyFinish. A call
     * made while the previous worker is alive is dropped.
     */
    private void sendLog() {
        LogI("sendLog");

        if ((AmazonBilling.logThread != null) && (AmazonBilling.logThread.isAlive())) {
            return;
        }

        AmazonBilling.logThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final BillingDatabase billingDatabase = new BillingDatabase(activity.getApplicationContext());
                    try {						
                        final String[][] logData = billingDatabase.getLogData();
                        for(int i = 0 ; i < logData.length ; i++ ) {
                            LogI("logData[" + i + "][1] : " + logData[i][1]);
                        }
                        if (logData != null){
                            // The URL is picked by server state in the same way as the verify URL,
                            // using different Utility strings.
                            final String urlStr = (InApp.getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER) 
                                ? Utility.getString(30) : ((InApp.getServerState() == ModuleManager.SERVER_STATE.STAGING_SERVER) ? Utility.getString(7) : Utility.getString(6));
                            for (int i = 0; i < logData.length; i++) {
                                final String jsonReceedString = sendToServer(logData[i][1], urlStr);
                                // -1 stands for no usable answer; it matches no case below, so the
                                // row is kept.
                                int result = -1;
                                if (jsonReceedString != null) {
                                    try {
                                        final JSONObject jsonObjectFromServer = new JSONObject(jsonReceedString);
                                        result = jsonObjectFromServer.getInt("result");
                                        LogI("ErrorMsg : " + jsonObjectFromServer.optString("errormsg"));
                                    }
                                    catch (JSONException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                else {
                                    LogI("responseStr is null");
                                }
                                switch (result) {
                                    case 0: {
                                        billingDatabase.deleteLogData(logData[i][0]);
                                        break;
                                    }
                                    case 2: {
                                        billingDatabase.deleteLogData(logData[i][0]);
                                        break;
                                    }
                                }
                            }
                        }
                    } finally {
                        billingDatabase.close();
                    }
                }
            });
        AmazonBilling.logThread.start();
    }

    /**
     * Builds a new cancelable spinner dialog (style 0) on the shared activity; ProgressDialogShow
     * calls it from the UI thread.
     */
    private ProgressDialog onCreateProgressDialog() {
        final ProgressDialog progressDialog = new ProgressDialog(AmazonBilling.activity);
        progressDialog.setProgressStyle(0);
        progressDialog.setMessage("Checking your billing information...");
        progressDialog.setCancelable(true);
        return progressDialog;
    }

    /**
     * Checks the shared dialog on the calling thread and returns when it is already showing.
     * Otherwise it posts creation and show to the UI thread, and the new dialog replaces the
     * shared reference. An exception during show is printed and ignored.
     */
    private synchronized void ProgressDialogShow() {

        LogI("Show Dialog");
        if (AmazonBilling.progressDialog != null && AmazonBilling.progressDialog.isShowing()) {
            return;
        }
        AmazonBilling.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AmazonBilling.progressDialog = onCreateProgressDialog();
                        AmazonBilling.progressDialog.show();
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * Posts the dismiss to the UI thread. It acts on whichever dialog the shared field holds when
     * the Runnable runs, and does nothing while that field is null.
     */
    private synchronized void ProgressDialogDismiss() {
        LogI("Dismiss Dialog");
        AmazonBilling.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (AmazonBilling.progressDialog != null) {
                            AmazonBilling.progressDialog.dismiss();
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * Builds the JSON body for the server: app and device data from moduleData, then fields merged
     * in by moduleData, then the receipt fields. Type 1 (verify) and type 2 (log) add the same
     * four receipt keys in a different order; any other type adds none. On an exception, the body
     * built up to that point is returned.
     */
    private String strPostDataBuilder(final int type, final String uid, final String rid, final String pid, final String reqid, final String marketplace, final String additionalInfo, final String price) {
        JSONObject jsonObjectPostData = new JSONObject();
        final String mobileDeviceNumber = AmazonBilling.moduleData.getMobileDeviceNumber();
        final String macAddress = AmazonBilling.moduleData.getMacAddress();
        try {
            jsonObjectPostData.put("market", (Object)"amazon");
            jsonObjectPostData.put("appid", (Object)AmazonBilling.moduleData.getAppID());
            jsonObjectPostData.put("appversion", (Object)AmazonBilling.moduleData.getAppVersion());
            jsonObjectPostData.put("device", (Object)AmazonBilling.moduleData.getDeviceModel());
            jsonObjectPostData.put("udid", (Object)GetUDID());
            jsonObjectPostData.put("osversion", (Object)AmazonBilling.moduleData.getOSVersion());
            jsonObjectPostData.put("country", (Object)AmazonBilling.moduleData.getCountry());
            jsonObjectPostData.put("language", (Object)AmazonBilling.moduleData.getLanguage());
            // mdn is added only when a number is known. Other puts with a null value leave their
            // key out, because JSONObject removes a key that is put with null.
            if (mobileDeviceNumber != null) {
                jsonObjectPostData.put("mdn", (Object)mobileDeviceNumber);
            }
            jsonObjectPostData.put("androidid", (Object)AmazonBilling.moduleData.getAndroidID());
            // The uid key takes the static uid from the latest buy or restore. The uid parameter,
            // the store user id, goes to userid below.
            jsonObjectPostData.put("uid", (Object)AmazonBilling.uid);
            jsonObjectPostData.put("did", (Object)AmazonBilling.moduleData.getDID());
            jsonObjectPostData.put("libver", (Object)AmazonBilling.VERSION);
            jsonObjectPostData.put("vid", (Object)this.getVID());
            jsonObjectPostData.put("apiver", (Object)2);
            jsonObjectPostData.put("marketplace", (Object)marketplace);
            jsonObjectPostData.put("additionalInfo", (Object)additionalInfo);
            jsonObjectPostData.put("price", (Object)price);
            // Both merge calls return the object that is used from here on, so the receipt keys
            // land on the merged result.
            jsonObjectPostData = (JSONObject)AmazonBilling.moduleData.addNetworkDataFromJson(jsonObjectPostData);
            jsonObjectPostData = (JSONObject)AmazonBilling.moduleData.addCookiesTypeData(jsonObjectPostData);
            switch (type) {
                case 1: {
                    jsonObjectPostData.put("userid", (Object)uid);
                    jsonObjectPostData.put("receiptid", (Object)rid);
                    jsonObjectPostData.put("requestid", (Object)reqid);
                    jsonObjectPostData.put("productid", (Object)pid);
                    break;
                }
                case 2: {
                    jsonObjectPostData.put("productid", (Object)pid);
                    jsonObjectPostData.put("userid", (Object)uid);
                    jsonObjectPostData.put("receiptid", (Object)rid);
                    jsonObjectPostData.put("requestid", (Object)reqid);
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        LogI("jsonObjectPostData : " + jsonObjectPostData.toString());
        return jsonObjectPostData.toString();
    }

    /**
     * Fills a 46-slot array in which only indices 0, 1, 21 to 24, 40 and 41 are set; the rest stay
     * null. Slots 21 to 24 hold the sku, store user id, receipt id and request id, and 40 and 41
     * the marketplace and price. argType 2 reads a purchase row and argType 1 a sended row; for
     * example, the receipt id comes from column 2 of a purchase row or column 5 of a sended row.
     */
    private String[] makeSuccessStateValue(final int argType, final String[] arrayPostData) {
        final String[] arrayValue = new String[46];
        arrayValue[0] = String.valueOf(10);
        arrayValue[1] = "Amazon";
        arrayValue[21] = arrayPostData[3];
        arrayValue[22] = arrayPostData[1];
        arrayValue[23] = ((argType == 1) ? arrayPostData[5] : arrayPostData[2]);
        arrayValue[24] = ((argType == 1) ? arrayPostData[7] : arrayPostData[6]);
        arrayValue[40] = ((argType == 1) ? arrayPostData[11] : arrayPostData[10]);
        arrayValue[41] = ((argType == 1) ? arrayPostData[12] : arrayPostData[11]);
        return arrayValue;
    }

    /**
     * Returns the formatted price of the first item whose productID equals sku. It gives "" before
     * product data has arrived and null when the list exists but has no match. For example, with a
     * list holding sku "a" priced "$0.99", "a" returns "$0.99" and "b" returns null. Items with an
     * empty productID are skipped.
     */
    private String getItemPrice(final String sku) {
        String formatedPrice = "";
        if (this.copyItemList == null) {
            formatedPrice = "";
        } else {
            formatedPrice = null;
            final InAppCallback.ItemList[] copyItemList;
            final int length = (copyItemList = this.copyItemList).length;
            int n = 0;

            while (true) {
                if (n < length) {
                    final InAppCallback.ItemList itemList = copyItemList[n];
                    if (!TextUtils.isEmpty((CharSequence) itemList.productID) && itemList.productID.equals(sku)) {
                        formatedPrice = itemList.formattedString;
                        break;
                    }
                    ++n;
                } else {
                    break;
                }
            }
        }
        return formatedPrice;
    }

    /**
     * Receives every PurchasingService answer and turns purchase and restore outcomes into
     * purchase rows. It keeps the last known store user id and marketplace for rows written when
     * the response does not supply them. As an inner class, it uses copyItemList and
     * processPurchasedData of the instance that built it.
     */
    private class AmazonInAppListener implements PurchasingListener {
        /**
         * UserID and Marketplace are cached from the latest user-data, purchase or restore
         * response, and cleared when a user-data request fails.
         */
        public String UserID = null;
        public String Marketplace = null;
        /**
         * Price of the receipt being stored, looked up just before each row is written and stored
         * in column 11.
         */
        public String ItemPrice = null;

        @Override
        public void onUserDataResponse(final UserDataResponse response) {
            final UserDataResponse.RequestStatus status = response.getRequestStatus();
            DefaultBilling.LogI("onUserDataResponse: requestId (" + response.getRequestId()
                + ") userIdRequestStatus: " + response.getRequestStatus() + ")");
            switch (status) {
                case SUCCESSFUL: {
                    DefaultBilling.LogI("onUserDataResponse: get user id (" + response.getUserData().getUserId()
                        + ", marketplace (" + response.getUserData().getMarketplace() + ") ");
                    this.UserID = response.getUserData().getUserId();
                    this.Marketplace = response.getUserData().getMarketplace();
                    break;
                }
                case FAILED:
                case NOT_SUPPORTED: {
                    DefaultBilling.LogI("onUserDataResponse failed, status code is " + status);
                    this.UserID = null;
                    this.Marketplace = null;
                    break;
                }
            }
        }

        @Override
        public void onProductDataResponse(final ProductDataResponse response) {
            final ProductDataResponse.RequestStatus status = response.getRequestStatus();
            DefaultBilling.LogI("onProductDataResponse: requestId (" + response.getRequestId() + ") userIdRequestStatus: " + response.getRequestStatus() + ")");
            if (AmazonBilling.pids == null) {
                return;
            }
            if (AmazonBilling.pids == null || AmazonBilling.pids.length == 0) {
                return;
            }
            switch (status) {
                case FAILED:
                case NOT_SUPPORTED: {
                    DefaultBilling.LogI("onProductDataResponse: failed, status code is " + status + ", should retry request");
                    break;
                }
                case SUCCESSFUL: {
                    DefaultBilling.LogI("onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");
                    DefaultBilling.LogI("onProductDataResponse: " + response.getUnavailableSkus().size() + " unavailable skus");
                    DefaultBilling.LogI("onProductDataResponse response.getProductData() : " + response.getProductData());
                    DefaultBilling.LogI("onProductDataResponse response.getUnavailableSkus() : " + response.getUnavailableSkus());
                    try {
                        final Map<String, Product> products = response.getProductData();
                        if (!products.isEmpty()) {
                            // For example, with pids "a" and "b" and a map holding only "a", entry
                            // 0 carries the store's sku, price, title and description, and entry 1
                            // carries "b" with empty strings.
                            final InAppCallback.ItemList[] itemList = new InAppCallback.ItemList[AmazonBilling.pids.length];
                            for(int i = 0 ; i < AmazonBilling.pids.length ; i++){
                                if(products.containsKey(AmazonBilling.pids[i])){
                                    itemList[i] = new InAppCallback.ItemList();
                                    itemList[i].productID = products.get(AmazonBilling.pids[i]).getSku();
                                    itemList[i].formattedString = products.get(AmazonBilling.pids[i]).getPrice();
                                    itemList[i].localizedTitle = products.get(AmazonBilling.pids[i]).getTitle();
                                    itemList[i].localizedDescription = products.get(AmazonBilling.pids[i]).getDescription();
                                }else{
                                    itemList[i] = new InAppCallback.ItemList();
                                    itemList[i].productID = AmazonBilling.pids[i];
                                    itemList[i].formattedString = "";
                                    itemList[i].localizedTitle = "";
                                    itemList[i].localizedDescription = "";
                                }
                            }
                            AmazonBilling.this.copyItemList = itemList;
                            AmazonBilling.this.resultPostInApp(1, "", 0, "", "", itemList);
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
            DefaultBilling.LogI("onPurchaseUpdatesResponse: requestId (" + response.getRequestId() + ") purchaseUpdatesResponseStatus ("
                + response.getRequestStatus() + ") userId (" + response.getUserData().getUserId() + ")");
            final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
            final BillingDatabase billingDatabase = new BillingDatabase(AmazonBilling.activity.getApplicationContext());
            try{
                switch (status) {
                    case FAILED:
                    case NOT_SUPPORTED: {
                        DefaultBilling.LogI("onPurchaseUpdatesResponse: failed, status code is " + status + ", should retry request");
                        // A failed request writes one placeholder row keyed by the request id
                        // hash, with an empty receipt id and sku and "Orders Nothing" as
                        // additionalInfo. processPurchasedData reports it as a restore without
                        // verification.
                        billingDatabase.updatePurchase(DefaultBilling.makeHash(response.getRequestId().toString()), this.UserID, "", "",String.valueOf(5), (String) null, response.getRequestId().toString(), "1", AmazonBilling.uid, "Orders Nothing", this.Marketplace, "");
                        AmazonBilling.useRestoring = false;
                        break;
                    }
                    case SUCCESSFUL: {
                        DefaultBilling.LogI("onPurchaseUpdatesResponse - onPurchaseUpdatesResponse status : SUCCESSFUL");
                        this.UserID = response.getUserData().getUserId();
                        this.Marketplace = response.getUserData().getMarketplace();
                        if (response.getReceipts() != null && response.getReceipts().size() > 0) {
                            for (final Receipt r : response.getReceipts()) {
                                DefaultBilling.LogI("onPurchaseUpdatesResponse - currentReceipt = " + r.getSku());
                                final String purchaseId = DefaultBilling.makeHash(r.getReceiptId());
                                this.ItemPrice = getItemPrice(r.getSku());
                                billingDatabase.updatePurchase(purchaseId, this.UserID, r.getReceiptId(), r.getSku(), String.valueOf(5), (String) null, response.getRequestId().toString(), "1", AmazonBilling.uid, "", this.Marketplace, this.ItemPrice);
                                PurchasingService.notifyFulfillment(r.getReceiptId(), FulfillmentResult.FULFILLED);
                            }
                            // When hasMore is true the next page is requested and useRestoring
                            // stays set. Each page still triggers a processing pass from finally;
                            // if a pass is still running, that call is dropped and the rows wait
                            // for a later pass.
                            if (response.hasMore()) {
                                PurchasingService.getPurchaseUpdates(false);
                            } else {
                                AmazonBilling.useRestoring = false;
                            }
                        } else {
                            DefaultBilling.LogI("onPurchaseUpdatesResponse - receipts nothing");
                            // No receipts at all produces the same placeholder row as a failed
                            // request.
                            billingDatabase.updatePurchase(DefaultBilling.makeHash(response.getRequestId().toString()), this.UserID, "", "",String.valueOf(5), (String) null, response.getRequestId().toString(), "1", AmazonBilling.uid, "Orders Nothing", this.Marketplace, "");
                            AmazonBilling.useRestoring = false;
                        }
                        break;
                    }
                }
            }catch (final Exception e){
                e.printStackTrace();
            }finally {
                // Runs after every outcome, an exception included, so whatever rows were stored
                // get processed.
                billingDatabase.close();
                processPurchasedData();
            }
        }

        @Override
        public void onPurchaseResponse(final PurchaseResponse response) {
            final String requestId = response.getRequestId().toString();
            final String userId = response.getUserData().getUserId();
            final PurchaseResponse.RequestStatus status = response.getRequestStatus();
            DefaultBilling.LogI("onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + status + ")");
            final Receipt receipt = response.getReceipt();
            final BillingDatabase billingDatabase = new BillingDatabase(AmazonBilling.activity.getApplicationContext());
            try {
                // The row id is makeHash of the receipt id, or of the request id when no receipt
                // came back.
                final String purchaseId = (receipt == null) ? DefaultBilling.makeHash(requestId) : DefaultBilling.makeHash(receipt.getReceiptId());
                switch (status) {
                    case SUCCESSFUL: {
                        DefaultBilling.LogI("onPurchaseResponse - onPurchaseResponse status : SUCCESSFUL");
                        this.UserID = response.getUserData().getUserId();
                        this.Marketplace = response.getUserData().getMarketplace();
                        DefaultBilling.LogI("onPurchaseResponse: receipt json:" + receipt.toJSON());
                        this.ItemPrice = getItemPrice(receipt.getSku());
                        // SUCCESSFUL is stored as state 2, so processPurchasedData treats it as a
                        // fresh buy whose log body is queued after verification.
                        billingDatabase.updatePurchase(purchaseId, this.UserID, receipt.getReceiptId(), receipt.getSku(), String.valueOf(2), (String) null, response.getRequestId().toString(), String.valueOf(AmazonBilling.quantity), AmazonBilling.uid, AmazonBilling.additionalInfo, this.Marketplace, this.ItemPrice);
                        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                        break;
                    }
                    case ALREADY_PURCHASED: {
                        DefaultBilling.LogI("onPurchaseResponse: already purchased.");
                        this.UserID = response.getUserData().getUserId();
                        this.Marketplace = response.getUserData().getMarketplace();
                        if (receipt == null){
                            this.ItemPrice = getItemPrice(AmazonBilling.pid);
                            // ALREADY_PURCHASED is stored as state 5; with autoVerify an empty sku
                            // skips verification, so a row without a receipt and with an empty pid
                            // is reported directly.
                            billingDatabase.updatePurchase(purchaseId, this.UserID, "", AmazonBilling.pid, String.valueOf(5), (String) null, response.getRequestId().toString(), String.valueOf(AmazonBilling.quantity), AmazonBilling.uid, AmazonBilling.additionalInfo, this.Marketplace, this.ItemPrice);
                        } else {
                                this.ItemPrice = getItemPrice(receipt.getSku());
                                billingDatabase.updatePurchase(purchaseId, this.UserID, receipt.getReceiptId(), receipt.getSku(), String.valueOf(5), (String) null, response.getRequestId().toString(), String.valueOf(AmazonBilling.quantity), AmazonBilling.uid, AmazonBilling.additionalInfo, this.Marketplace, this.ItemPrice);
                                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                        }
                        break;
                    }
                    case INVALID_SKU: {
                        DefaultBilling.LogI("onPurchaseResponse: invalid SKU!.");
                        if (receipt == null){
                            this.ItemPrice = getItemPrice(AmazonBilling.pid);
                            // INVALID_SKU, FAILED and NOT_SUPPORTED are all stored as state 3,
                            // which processPurchasedData reports as error 7 and deletes.
                            billingDatabase.updatePurchase(purchaseId, this.UserID, "", AmazonBilling.pid, String.valueOf(3), (String) null, response.getRequestId().toString(), String.valueOf(AmazonBilling.quantity), AmazonBilling.uid, AmazonBilling.additionalInfo, this.Marketplace, this.ItemPrice);
                        } else {
                            this.ItemPrice = getItemPrice(receipt.getSku());
                            billingDatabase.updatePurchase(purchaseId, this.UserID, receipt.getReceiptId(), receipt.getSku(), String.valueOf(3), (String) null, response.getRequestId().toString(), String.valueOf(AmazonBilling.quantity), AmazonBilling.uid, AmazonBilling.additionalInfo, this.Marketplace, this.ItemPrice);
                        }
                        break;
                    }
                    case FAILED:
                    case NOT_SUPPORTED: {
                        DefaultBilling.LogI("onPurchaseResponse: failed so remove purchase request from local storage");
                        if (receipt == null){
                            this.ItemPrice = getItemPrice(AmazonBilling.pid);
                            billingDatabase.updatePurchase(purchaseId, this.UserID, "", AmazonBilling.pid, String.valueOf(3), (String) null, response.getRequestId().toString(), String.valueOf(AmazonBilling.quantity), AmazonBilling.uid, AmazonBilling.additionalInfo, this.Marketplace, this.ItemPrice);
                        } else {
                            this.ItemPrice = getItemPrice(receipt.getSku());
                            billingDatabase.updatePurchase(purchaseId, this.UserID, receipt.getReceiptId(), receipt.getSku(), String.valueOf(3), (String) null, response.getRequestId().toString(), String.valueOf(AmazonBilling.quantity), AmazonBilling.uid, AmazonBilling.additionalInfo, this.Marketplace, this.ItemPrice);
                        }
                        break;
                    }
                }
            } catch (final Exception e) {
                e.printStackTrace();
            } finally {
                billingDatabase.close();
                // isCBSuccess is set whatever the outcome; while paused, processing waits for
                // resume, which reads the flag.
                AmazonBilling.isCBSuccess = true;
                if (!AmazonBilling.isPause) {
                    processPurchasedData();
                }
            }
        }
    }
}

/*
 * Singleton adapter that runs Google Play billing for the IAPV4 layer. It checks market pids and
 * then connects in the background. It serves cached product details, split into in-app and
 * subscription types. It starts purchase and restore work through PlayStoreHelper and turns
 * billing outcomes into ResultAPI values that go to IAPV4Impl. Two shared flags, isPurchasing and
 * isRestoring, stop operations from overlapping: the synchronized entry points check them, and
 * finishPurchase or onDestroy clears them. Billing work runs as coroutines on one IO dispatcher,
 * and their exceptions are only logged.
 */
package com.galvivo.iapv4.google

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Google PlayStore
 */
object PlayStore : BaseMarketAPI() {

    /**
     * Every CoroutineScope built from this shares one SupervisorJob, so a job that fails does not
     * cancel the other launched jobs.
     */
    private val ioDispatcher = Dispatchers.IO + SupervisorJob()
    internal val mainDispatcher = Dispatchers.Main
    /**
     * Keyed by market pid and read by the product-info and purchase paths, which may run on
     * threads other than the caller's.
     */
    internal val playStoreProducts = ConcurrentHashMap<String, PlayStoreProduct>()
    internal val playStoreHelper: PlayStoreHelper
    internal var isPurchasing = false
    internal var isRestoring = false

    init {
        LoggerImpl.d("[HiveIAP] create PlayStore")
        // Called by the helper when purchases are updated
        val purchaseUpdateListener: () -> Unit = {
            LoggerImpl.d("[HiveIAP] PlayStore purchase updated")
        }
        // Built once, when the object is first accessed, using whatever activity is most recent at
        // that moment. The update listener only logs.
        playStoreHelper = PlayStoreHelper(HiveActivity.getRecentActivity(), purchaseUpdateListener)
    }

    override fun onResume(activity: Activity) {
        super.onResume(activity)
        LoggerImpl.d("[HiveIAP] PlayStore resume")
        // The base class handles resume first, then the helper is resumed.
        playStoreHelper.onResume()
    }

    override fun onPause(activity: Activity) {
        LoggerImpl.d("[HiveIAP] PlayStore pause")
        // Pause runs in the opposite order: the helper pauses before the base class.
        playStoreHelper.onPause()
        super.onPause(activity)
    }

    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] PlayStore destroy")
        // Resetting the initialized state and both guard flags before tearing down the helper
        // means that a flow which never reached finishPurchase cannot leave later calls stuck on
        // IN_PROGRESS.
        super.setInitialized(false)
        isPurchasing = false
        isRestoring = false
        playStoreHelper.onDestroy()
        super.onDestroy(activity)
    }

    /**
     * 스토어 연결
     */
    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.i("[HiveIAP] PlayStore marketConnect")
        // The reported market list always holds exactly GOOGLE_PLAYSTORE, whether the connection
        // succeeds or fails.
        val marketTypes = ArrayList<IAPV4.IAPV4Type>()
        marketTypes.add(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE)
        // With no in-app and no subscription pids there is nothing to query. The call fails at
        // once with IAPV4FailMarketConnect and the object is marked uninitialized.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] PlayStore pids is nothing.")
            super.setInitialized(false)
            val code = ResultAPI.Code.IAPV4FailMarketConnect
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NETWORK, code, "[HiveIAP] PlayStore pids is nothing"), marketTypes)
            return
        }
        // Only in-app pids are logged here, not subscription pids.
        for (pid in market.marketPidList) LoggerImpl.i("[HiveIAP] PlayStore pid : $pid")

        // The listener is called from inside the launched job, not from this method.
        CoroutineScope(ioDispatcher).launch(
            CoroutineExceptionHandler { _, throwable ->
                LoggerImpl.e("[HiveIAP] PlayStore marketConnect exception: $throwable")
            }
        ) { marketConnectJob(listener, marketTypes) }
    }

    /** 프로덕트 정보 가져오기 */
    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.i("[HiveIAP] PlayStore productInfo")
        // Entries whose productDetails is null never equal INAPP, so they are dropped along with
        // subscriptions. If nothing is left, the listener gets RESPONSE_FAIL with a null list and
        // a balance of 0.
        val filteredProducts = playStoreProducts.filterValues {
            it.productDetails?.productType == BillingClient.ProductType.INAPP
        }
        if (filteredProducts.isEmpty()) {
            val message = "[HiveIAP] PlayStore getProductInfo product detail is empty."
            LoggerImpl.w(message)
            val code = ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail
            listener.onIAPV4ProductInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, code, message), null, 0)
        } else {
            internalProductInfo("PlayStore", ArrayList(filteredProducts.values), listener)
        }
    }

    /** 구독 프로덕트 정보 가져오기 */
    override fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.i("[HiveIAP] PlayStore getSubscriptionProductInfo")
        // Same filter as the in-app path, but it keeps only SUBS details.
        val filteredProducts = playStoreProducts.filterValues {
            it.productDetails?.productType == BillingClient.ProductType.SUBS
        }
        if (filteredProducts.isEmpty()) {
            val msg = "[HiveIAP] PlayStore getSubscriptionProductInfo product detail is empty."
            LoggerImpl.w(msg)
            val code = ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail
            listener.onIAPV4ProductInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, code, msg), null, 0)
        } else {
            val store = "PlayStore"
            internalSubscriptionProductInfo(
                store,
                ArrayList(filteredProducts.values),
                object : IAPV4.IAPV4ProductInfoListener {
                    override fun onIAPV4ProductInfo(
                        result: ResultAPI,
                        iapv4ProductList: ArrayList<IAPV4.IAPV4Product>?,
                        balance: Int
                    ) {
                        listener.onIAPV4ProductInfo(result, iapv4ProductList, balance)
                    }
                }
            )
        }
    }

    /** 결제 시작 */
    @Synchronized
    override fun purchase(
        marketPid: String,
        additionalInfo: String?,
        listener: IAPV4.IAPV4PurchaseListener
    ) {
        LoggerImpl.i("[HiveIAP] PlayStore purchase: $marketPid")

        // Purchasing is checked before restoring, so when both flags are set the caller sees
        // IAPV4InProgressPurchasing. Both rejections go through onPurchaseFinish with a null
        // receipt.
        if (isPurchasing) {
            val message = "[HiveIAP] PlayStore purchase error: now Purchasing!"
            LoggerImpl.e(message)
            val code = ResultAPI.Code.IAPV4InProgressPurchasing
            val result = ResultAPI(ResultAPI.IN_PROGRESS, code, message)
            IAPV4Impl.onPurchaseFinish(result, null, listener)
            return
        }

        if (isRestoring) {
            val message = "[HiveIAP] PlayStore purchase error: now Restoring!"
            LoggerImpl.e(message)
            val code = ResultAPI.Code.IAPV4InProgressRestoring
            val result = ResultAPI(ResultAPI.IN_PROGRESS, code, message)
            IAPV4Impl.onPurchaseFinish(result, null, listener)
            return
        }

        // A purchase needs three things: a non-blank pid, product info from the base class, and
        // cached ProductDetails. For example, a pid that is in the map but whose productDetails is
        // null is rejected as INVALID_PARAM.
        val productInfo = getProductInfo(marketPid)
        val playStoreProduct = playStoreProducts[marketPid]
        val productDetails = playStoreProduct?.productDetails
        if (marketPid.isBlank() || productInfo == null || productDetails == null) {
            val message = "[HiveIAP] PlayStore purchase error: need product info for market pid"
            LoggerImpl.w("$message: $marketPid")
            val code = ResultAPI.Code.IAPV4EmptyParamMarketPID
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, code, message), null, listener)
        } else {
            LoggerImpl.i("[HiveIAP] PlayStore Purchasing: $marketPid")
            // The flag is set inside the synchronized method before the flow starts. A concurrent
            // call waits for the lock and then sees true. The flag is cleared only by
            // finishPurchase, through the callback, or by onDestroy.
            isPurchasing = true
            playStoreHelper.purchaseFlow(
                HiveActivity.getRecentActivity(),
                productDetails,
                null,
                HiveLifecycle.getAccount().accountUuid
            ) { billingResult, purchase ->
                finishPurchase(playStoreProduct, billingResult, purchase, listener)
            }
        }
    }

    /** 구독 업데이트, 기존 구독 pid를 업그레이드 하는 기능 */
    @Synchronized
    override fun purchaseSubscriptionUpdate(
        marketPid: String,
        oldMarketPid: String?,
        additionalInfo: String?,
        listener: IAPV4.IAPV4PurchaseListener
    ) {
        LoggerImpl.i("[HiveIAP] PlayStore purchaseSubscriptionUpdate: $marketPid / $oldMarketPid")
        // This method checks both flags but sets neither before it launches the update job.
        when {
            isPurchasing -> {
                val msg = "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Purchasing!"
                LoggerImpl.e(msg)
                val code = ResultAPI.Code.IAPV4InProgressPurchasing
                val result = ResultAPI(ResultAPI.IN_PROGRESS, code, msg)
                IAPV4Impl.onPurchaseFinish(result, null, listener)
                return
            }
            isRestoring -> {
                val msg = "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Restoring!"
                LoggerImpl.e(msg)
                val code = ResultAPI.Code.IAPV4InProgressRestoring
                val result = ResultAPI(ResultAPI.IN_PROGRESS, code, msg)
                IAPV4Impl.onPurchaseFinish(result, null, listener)
                return
            }
            else -> {
                CoroutineScope(ioDispatcher).launch(
                    CoroutineExceptionHandler { _, throwable ->
                        LoggerImpl.e("[HiveIAP] PlayStore purchaseSubscriptionUpdate exception: $throwable")
                    }
                ) {
                    purchaseSubscriptionUpdateJob(marketPid, listener, oldMarketPid)
                }
            }
        }
    }

    /** 구매 내역 복원 */
    @Synchronized
    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        // Both restore entry points share internalRestore and differ only in the billing product
        // type they pass.
        internalRestore(BillingClient.ProductType.INAPP, listener)
    }

    /** 구독 내역 복원 */
    @Synchronized
    override fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener) {
        internalRestore(BillingClient.ProductType.SUBS, listener)
    }

    private fun internalRestore(productType: String, listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.i("[HiveIAP] PlayStore $productType restore")
        // Runs under the caller's lock, because restore and restoreSubscription are synchronized.
        // The flag checks and the setting of isRestoring therefore cannot interleave with
        // purchase.
        when {
            isPurchasing -> {
                LoggerImpl.e("[HiveIAP] PlayStore $productType restore error: now Purchasing!")
                val code = ResultAPI.Code.IAPV4InProgressPurchasing
                val result = ResultAPI(ResultAPI.IN_PROGRESS, code, "[HiveIAP] PlayStore restoreSubscription error: now Purchasing!")
                IAPV4Impl.onRestoreFinish(result, null, listener)
                return
            }
            isRestoring -> {
                LoggerImpl.e("[HiveIAP] PlayStore $productType restore error: now Restoring!")
                val code = ResultAPI.Code.IAPV4InProgressRestoring
                val result = ResultAPI(ResultAPI.IN_PROGRESS, code, "[HiveIAP] PlayStore restoreSubscription error: now Restoring!")
                IAPV4Impl.onRestoreFinish(result, null, listener)
                return
            }
            else -> {
                // Set before the launch, so a purchase or restore that arrives while the job is
                // still queued is already rejected.
                isRestoring = true
                CoroutineScope(ioDispatcher).launch(
                    CoroutineExceptionHandler { _, throwable ->
                        LoggerImpl.e("[HiveIAP] PlayStore $productType restore exception: $throwable")
                    }
                ) {
                    internalRestoreJob(productType, listener)
                }
            }
        }
    }

    /**
     * 트랜잭션 완료 후 이 API 호출
     */
    @Synchronized
    override fun transactionFinish(
        marketPid: String,
        listener: IAPV4.IAPV4TransactionFinishListener
    ) {
        LoggerImpl.d("[HiveIAP] PlayStore transactionFinish : $marketPid")
        // Does not look at either guard flag. It always launches the finish job, even while a
        // purchase or restore is in progress.
        CoroutineScope(ioDispatcher).launch(
            CoroutineExceptionHandler { _, throwable ->
                LoggerImpl.e("[HiveIAP] PlayStore transactionFinish exception: $throwable")
            }
        ) {
            transactionFinishJob(marketPid, listener)
        }
    }

    internal fun finishPurchase(playStoreProduct: PlayStoreProduct?, billingResult: BillingResult, purchase: Purchase?, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.i("[HiveIAP] PlayStore finishPurchase: ${billingResult.responseCode} (${billingResult.debugMessage})")
        LoggerImpl.iL("\n    purchase: $purchase")

        // If the response is OK and a purchase is present, the outcome comes from purchaseState.
        // Otherwise it comes from the response code. For example, OK with a null purchase falls to
        // the second branch, where OK matches neither named case, so the result is RESPONSE_FAIL
        // with the message "purchase failed: 0".
        val result = when {
            billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchase != null -> {
                when (purchase.purchaseState) {
                    Purchase.PurchaseState.PURCHASED -> {
                        val msg = "[HiveIAP] PlayStore purchase successful"
                        LoggerImpl.d(msg)
                        ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, msg)
                    }
                    Purchase.PurchaseState.PENDING -> {
                        val msg = "[HiveIAP] PlayStore purchase PENDING"
                        LoggerImpl.d(msg)
                        ResultAPI(ResultAPI.ITEM_PENDING, ResultAPI.Code.IAPV4PlayStorePending, msg)
                    }
                    else -> {
                        val msg = "[HiveIAP] PlayStore purchase UNSPECIFIED_STATE"
                        LoggerImpl.w(msg)
                        ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, msg)
                    }
                }
            }
            else -> {
                when (billingResult.responseCode) {
                    BillingClient.BillingResponseCode.USER_CANCELED -> {
                        val msg = "[HiveIAP] PlayStore purchase user canceled"
                        LoggerImpl.w(msg)
                        ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPV4CancelPayment, msg)
                    }
                    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                        val msg = "[HiveIAP] PlayStore purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED"
                        LoggerImpl.w(msg)
                        ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPV4NeedRestore, msg)
                    }
                    else -> {
                        val msg = "[HiveIAP] PlayStore purchase failed: ${billingResult.responseCode}"
                        LoggerImpl.w(msg)
                        ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, msg)
                    }
                }
            }
        }

        // A receipt is built only for a successful PURCHASED purchase, using the first product id,
        // so PENDING yields none. If getProductInfo returns null for that id, the receipt is null
        // even though the result is success.
        val receipt = if (result.isSuccess && purchase?.purchaseState == Purchase.PurchaseState.PURCHASED) {
            getProductInfo(purchase.products[0])?.let {
                PlayStoreReceipt(it, playStoreProduct, purchase)
            }
        } else {
            null
        }
        // Both flags are cleared before the callback, so the listener can start another purchase
        // or restore straight away.
        isPurchasing = false
        isRestoring = false
        IAPV4Impl.onPurchaseFinish(result, receipt, listener)
    }
}

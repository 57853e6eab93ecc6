/*
 * Connects the app to the Amazon Appstore and fits its purchase, restore and finish flows into the
 * shared BaseMarketAPI contract. marketConnect asks AmazonStoreHelper for the product data of the
 * market's pids, and getProductInfo and every receipt built here read the resulting
 * amazonStoreProducts cache. Store responses are turned into ResultAPI codes and AmazonReceipt
 * objects and handed to IAPV4Impl together with the caller's listener. The helper's resume and
 * pause hooks are forwarded only once the market is initialized.
 */
package com.galvivo.iapv4.amazon

import android.app.Activity
import com.amazon.device.iap.model.PurchaseResponse
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import java.util.concurrent.ConcurrentHashMap

/**
 * Amazon Appstore through the Amazon IAP SDK (AmazonStoreHelper).
 */
object Amazon : BaseMarketAPI() {
    /**
     * Keyed by market pid (sku); getProductInfo reports IAPV4ProductNotExist while it is empty,
     * and receipts look up their Amazon product here, which may be null for an uncached sku.
     */
    val amazonStoreProducts: MutableMap<String, AmazonStoreProduct> = ConcurrentHashMap()
    /**
     * Lazy, so the helper is built only on the first market call or lifecycle hook that needs it.
     */
    val amazonStoreHelper: AmazonStoreHelper by lazy { AmazonStoreHelper() }

    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.i(message = "[HiveIAP] Amazon marketConnect")
        // The connect result reaches the caller through AmazonMarketConnectListener, which is
        // given the single market type this object serves.
        amazonStoreHelper.getProductData(
            market.marketPidList,
            AmazonMarketConnectListener(listener, arrayListOf(IAPV4.IAPV4Type.AMAZON_APPSTORE))
        )
    }

    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        // An empty cache is a failure with a null list and count 0, not an empty success.
        if (amazonStoreProducts.isEmpty()) {
            val message = "[HiveIAP] Amazon getProductInfo product data is empty."
            LoggerImpl.w(message = message)
            listener.onIAPV4ProductInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ProductNotExist, message), null, 0)
        } else {
            internalProductInfo("Amazon", ArrayList(amazonStoreProducts.values), listener)
        }
    }

    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        // The product comes from the shared product info by pid, not from amazonStoreProducts;
        // without it no receipt can be built, so the call fails before the store is asked.
        val product = getProductInfo(marketPid)
        if (product == null) {
            val message = "[HiveIAP] Amazon purchase error: need product info for market pid"
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID, message), null, listener)
            return
        }
        amazonStoreHelper.purchase(marketPid) { response ->
            val message = "[HiveIAP] Amazon purchase: ${response.requestStatus}"
            LoggerImpl.i(message = message)
            // ALREADY_PURCHASED maps to NEED_RESTORE so the caller can restore the owned item;
            // INVALID_SKU is a bad parameter; every other status is a payment failure.
            val result = when (response.requestStatus) {
                PurchaseResponse.RequestStatus.SUCCESSFUL -> ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, message)
                PurchaseResponse.RequestStatus.ALREADY_PURCHASED -> ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPV4NeedRestore, message)
                PurchaseResponse.RequestStatus.INVALID_SKU -> ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4ProductNotExist, message)
                else -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, message)
            }
            // A receipt is built only on success with a receipt present; any other case reports a
            // null receipt.
            val receipt = if (result.isSuccess() && response.receipt != null) {
                AmazonReceipt(product, amazonStoreProducts[marketPid], response.userData, response.receipt)
            } else null
            IAPV4Impl.onPurchaseFinish(result, receipt, listener)
        }
    }

    /** Reports the owned receipts that are not fulfilled yet. */
    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        amazonStoreHelper.getPurchaseUpdates { response, receipts ->
            val restored = ArrayList<IAPV4.IAPV4Receipt>()
            // Canceled receipts are dropped, and so is any sku without product info, so an owned
            // item outside the configured catalog is skipped without a log.
            receipts.filter { !it.isCanceled }.forEach { receipt ->
                getProductInfo(receipt.sku)?.let {
                    restored.add(AmazonReceipt(it, amazonStoreProducts[receipt.sku], response.userData, receipt))
                }
            }
            // An empty result, including one from a failed request, is RESTORE_NOT_OWNED with the
            // request status in the message, and the list passed on is null rather than empty.
            val result = if (restored.isEmpty()) {
                ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] Amazon restore: nothing to restore (${response.requestStatus})")
            } else {
                ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] Amazon restore: ${restored.size}")
            }
            IAPV4Impl.onRestoreFinish(result, if (restored.isEmpty()) null else restored, listener)
        }
    }

    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        // Finishing is left to AmazonTransactionFinishListener, which receives the purchase
        // updates along with the pid to finish.
        amazonStoreHelper.getPurchaseUpdates(AmazonTransactionFinishListener(marketPid, listener))
    }

    override fun onResume(activity: Activity) {
        // The base hook runs first on resume and last on pause, so the two mirror each other; the
        // helper is touched only after a successful connect.
        super.onResume(activity)
        if (initialized) amazonStoreHelper.onResume()
    }

    override fun onPause(activity: Activity) {
        if (initialized) amazonStoreHelper.onPause()
        super.onPause(activity)
    }
}

package com.galvivo.iapv4.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle

/**
 * The Play Store jobs that PlayStore launches on its IO dispatcher.
 */

/**
 * Connects the billing client and loads the details of the market's pids. A pid whose details
 * did not load (the client is not connected, or Play does not know it) keeps a placeholder
 * product, so getProductInfo reports it missing; the helper reconnects before each later call.
 */
internal suspend fun PlayStore.marketConnectJob(listener: IAPV4.IAPV4MarketInfoListener, marketTypes: ArrayList<IAPV4.IAPV4Type>) {
    // A failed connection is not an error here: products get placeholders and success is still
    // reported.
    val connected = playStoreHelper.awaitStartConnection()
    if (connected) {
        // A query is skipped for an empty pid list; a null answer counts as no details.
        val consumables = if (market.marketPidList.isEmpty()) null else playStoreHelper.awaitQueryConsumableProductDetails(market.marketPidList)
        val subscriptions = if (market.marketSubscriptionPidList.isEmpty()) null else playStoreHelper.awaitQuerySubsProductDetails(market.marketSubscriptionPidList)
        val details = (consumables ?: emptyList()) + (subscriptions ?: emptyList())
        // Loaded details replace any earlier entry for the pid.
        details.forEach { playStoreProducts[it.productId] = PlayStoreProduct(it) }
        playStoreHelper.showInAppMessages()
    } else {
        LoggerImpl.w("[HiveIAP] PlayStore marketConnect: billing client not connected")
    }
    (market.marketPidList + market.marketSubscriptionPidList).forEach { pid ->
        playStoreProducts.putIfAbsent(pid, PlayStoreProduct(pid))
    }
    // Every configured pid now has an entry, loaded or placeholder. Initialized is set even
    // without a connection.
    setInitialized(true)
    listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] PlayStore marketConnect success"), marketTypes)
}

/** The subscription to replace is named by its product id or its purchase token. */
internal suspend fun PlayStore.purchaseSubscriptionUpdateJob(marketPid: String, listener: IAPV4.IAPV4PurchaseListener, oldMarketPid: String?) {
    val playStoreProduct = playStoreProducts[marketPid]
    val productDetails = playStoreProduct?.productDetails
    // A placeholder product has no productDetails, so it is rejected here.
    if (getProductInfo(marketPid) == null || productDetails == null) {
        val message = "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: need product info for market pid"
        IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID, message), null, listener)
        return
    }
    // Matched against owned subscriptions by first product id or by token. No match, or a failed
    // query, gives a null oldPurchase.
    val oldPurchase = oldMarketPid?.let { old ->
        playStoreHelper.queryPurchasesAsync(BillingClient.ProductType.SUBS).second?.firstOrNull { it.products[0] == old || it.purchaseToken == old }
    }
    // Set before the flow starts; finishPurchase receives the outcome.
    isPurchasing = true
    playStoreHelper.purchaseFlow(HiveActivity.getRecentActivity(), productDetails, oldPurchase, HiveLifecycle.getAccount().accountUuid) { billingResult, purchase ->
        finishPurchase(playStoreProduct, billingResult, purchase, listener)
    }
}

/**
 * Reports every owned purchase of the type that is still unfinished (in-app: not consumed,
 * subscription: not acknowledged) with its receipt.
 */
internal suspend fun PlayStore.internalRestoreJob(productType: String, listener: IAPV4.IAPV4RestoreListener) {
    val (billingResult, purchases) = playStoreHelper.queryPurchasesAsync(productType)
    val result: ResultAPI
    var receipts: ArrayList<IAPV4.IAPV4Receipt>? = null
    // A failed query reports IAPV4FailToRestore and leaves receipts null.
    if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
        val message = "[HiveIAP] PlayStore $productType restore failed: ${billingResult.responseCode} (${billingResult.debugMessage})"
        LoggerImpl.w(message)
        result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailToRestore, message)
    } else {
        receipts = ArrayList()
        // Only PURCHASED purchases count, so pending ones are skipped. In-app items count whether
        // acknowledged or not; subscriptions count only when unacknowledged.
        purchases?.filter {
            it.purchaseState == Purchase.PurchaseState.PURCHASED &&
                    (productType == BillingClient.ProductType.INAPP || !it.isAcknowledged)
        }?.forEach { purchase ->
            val pid = purchase.products[0]
            // A pid without product info is logged and skipped, not reported as an error.
            getProductInfo(pid)?.let { receipts.add(PlayStoreReceipt(it, playStoreProducts[pid], purchase)) }
                ?: LoggerImpl.w("[HiveIAP] PlayStore restore: no product info for $pid")
        }
        // After a successful query, an empty list is passed as an empty list, not null.
        result = if (receipts.isEmpty()) {
            ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] PlayStore $productType restore: nothing to restore")
        } else {
            ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] PlayStore $productType restore: ${receipts.size}")
        }
    }
    // Cleared before the callback, so the listener can start another restore.
    isRestoring = false
    IAPV4Impl.onRestoreFinish(result, receipts, listener)
}

/**
 * Consumes the in-app purchase of the pid (acknowledges a subscription) and reports it with its
 * receipt, which sends the post-purchase log.
 */
internal suspend fun PlayStore.transactionFinishJob(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
    val playStoreProduct = playStoreProducts[marketPid]
    // A pid with no entry, or one not typed SUBS, is consumed as an in-app item.
    val (billingResult, purchase) = if (playStoreProduct?.type == BillingClient.ProductType.SUBS) {
        playStoreHelper.awaitAcknowledgePurchase(marketPid)
    } else {
        playStoreHelper.awaitConsumePurchase(marketPid)
    }
    // OK without a purchase is still treated as a failure.
    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchase != null) {
        // The receipt is null when product info is missing; success is still reported.
        val receipt = getProductInfo(marketPid)?.let { PlayStoreReceipt(it, playStoreProduct, purchase) }
        IAPV4Impl.onTransactionFinish(ResultAPI(), marketPid, receipt, listener)
    } else {
        val message = "[HiveIAP] PlayStore transactionFinish failed($marketPid): ${billingResult.responseCode} (${billingResult.debugMessage})"
        LoggerImpl.w(message)
        // ITEM_NOT_OWNED maps to IAPV4FinishMarketPidEmpty; every other failure maps to
        // IAPV4ResponseError.
        val code = if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) ResultAPI.Code.IAPV4FinishMarketPidEmpty else ResultAPI.Code.IAPV4ResponseError
        IAPV4Impl.onTransactionFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, code, message), marketPid, null, listener)
    }
}

/*
 * Connects to Huawei AppGallery through HMS IAP and serves its consumable products. marketConnect
 * checks that the HMS IAP environment is ready, then loads product info for consumable and
 * subscription pids into productInfos, which every later call reads. Purchases go through an HMS
 * purchase intent, and onActivityResult forwards every activity result to the helper first.
 * restore and transactionFinish both start from the list of owned consumables, and finishing
 * consumes the matching purchase by its token; results and receipts reach the caller through
 * IAPV4Impl.
 */
package com.galvivo.iapv4.huawei

import android.app.Activity
import android.content.Intent
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.OrderStatusCode
import com.huawei.hms.iap.entity.ProductInfo
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Separate request codes for the environment check and the purchase flow, read through
 * envReadyRequestCodeInit and purchaseRequestCodeInit.
 */
private const val ENV_READY_REQUEST_CODE = 7001
private const val PURCHASE_REQUEST_CODE = 7002

internal fun envReadyRequestCodeInit(): Int = ENV_READY_REQUEST_CODE

internal fun purchaseRequestCodeInit(): Int = PURCHASE_REQUEST_CODE

/**
 * Huawei AppGallery (global and China) through HMS IAP (HuaweiStoreHelper).
 */
object Huawei : BaseMarketAPI() {
    private val huaweiStoreHelper = HuaweiStoreHelper()
    /**
     * Keyed by productId; holds consumables and subscriptions alike and only gains or overwrites
     * entries on each load.
     */
    private val productInfos = ConcurrentHashMap<String, ProductInfo>()

    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        val marketTypes = arrayListOf(market.iapType)
        // Without a ready environment no products are requested and the market stays
        // uninitialized.
        huaweiStoreHelper.isHuaweiEnvReady { ready ->
            if (!ready) {
                setInitialized(false)
                listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] Huawei IAP environment not ready"), marketTypes)
                return@isHuaweiEnvReady
            }
            // The first callback argument is not checked: whatever lists come back are stored and
            // the market is marked initialized, so a failed product query still connects with
            // fewer or no products.
            huaweiStoreHelper.obtainProductInfo(market.marketPidList, market.marketSubscriptionPidList) { _, consumables, subscriptions ->
                (consumables + subscriptions).forEach { productInfos[it.productId] = it }
                setInitialized(true)
                listener.onIAPV4MarketInfo(ResultAPI(), marketTypes)
            }
        }
    }

    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        // Only consumables are reported; subscription entries stay in productInfos but are
        // filtered out here, and each call wraps them in new HuaweiStoreProduct objects.
        val consumables = productInfos.values.filter { it.priceType == IapClient.PriceType.IN_APP_CONSUMABLE }
        if (consumables.isEmpty()) {
            listener.onIAPV4ProductInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ProductNotExist, "[HiveIAP] Huawei product info is empty"), null, 0)
        } else {
            internalProductInfo("Huawei", ArrayList(consumables.map { HuaweiStoreProduct(it) }), listener)
        }
    }

    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        val product = getProductInfo(marketPid)
        // Both the shared product info and HMS's ProductInfo are required; the purchase intent is
        // built from the latter.
        val productInfo = productInfos[marketPid]
        if (product == null || productInfo == null) {
            val message = "[HiveIAP] Huawei purchase error: need product info for market pid"
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID, message), null, listener)
            return
        }
        huaweiStoreHelper.createPurchaseIntent(productInfo, additionalInfo) { success, message, resultInfo ->
            val result = when {
                // Success needs both a successful intent and an order status of
                // ORDER_STATE_SUCCESS; any other outcome is IAPV4FailPayment carrying the helper's
                // message.
                success && resultInfo?.returnCode == OrderStatusCode.ORDER_STATE_SUCCESS -> ResultAPI()
                else -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, "[HiveIAP] Huawei purchase failed: $message")
            }
            // The receipt is made from the purchase data and signature HMS returned with the
            // order.
            val receipt = if (result.isSuccess()) HuaweiReceipt(product, resultInfo!!.inAppPurchaseData, resultInfo.inAppDataSignature) else null
            IAPV4Impl.onPurchaseFinish(result, receipt, listener)
        }
    }

    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        // Only consumables are asked for, so owned subscriptions are never restored here.
        huaweiStoreHelper.obtainOwnedPurchases(IapClient.PriceType.IN_APP_CONSUMABLE) { success, message, owned ->
            if (!success) {
                IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailToRestore, message), null, listener)
                return@obtainOwnedPurchases
            }
            val receipts = ArrayList<IAPV4.IAPV4Receipt>()
            // Each owned item is a triple of pid, purchase data and signature; pids without
            // product info are skipped.
            owned.forEach { (pid, data, signature) -> getProductInfo(pid)?.let { receipts.add(HuaweiReceipt(it, data, signature)) } }
            val result = if (receipts.isEmpty()) {
                ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] Huawei restore: nothing to restore")
            } else ResultAPI()
            IAPV4Impl.onRestoreFinish(result, if (receipts.isEmpty()) null else receipts, listener)
        }
    }

    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        // The success flag and message are not checked; only whether the pid appears among the
        // owned items decides the outcome.
        huaweiStoreHelper.obtainOwnedPurchases(IapClient.PriceType.IN_APP_CONSUMABLE) { _, _, owned ->
            val item = owned.firstOrNull { it.first == marketPid }
            // The purchase token is read from the purchase data JSON; unparsable data gives null
            // and a missing key gives empty text, and both are treated like an unowned item.
            val token = item?.let { runCatching { JSONObject(it.second).optString("purchaseToken") }.getOrNull() }
            if (item == null || token.isNullOrBlank()) {
                val message = "[HiveIAP] Huawei transactionFinish - not owned purchase item : $marketPid"
                IAPV4Impl.onTransactionFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FinishMarketPidEmpty, message), marketPid, null, listener)
                return@obtainOwnedPurchases
            }
            huaweiStoreHelper.consumeOwnedPurchase(token) { success, message ->
                if (success) {
                    // The receipt reuses the purchase data and signature read before consuming.
                    val receipt = getProductInfo(marketPid)?.let { HuaweiReceipt(it, item.second, item.third) }
                    IAPV4Impl.onTransactionFinish(ResultAPI(), marketPid, receipt, listener)
                } else {
                    IAPV4Impl.onTransactionFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, message), marketPid, null, listener)
                }
            }
        }
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // The helper sees each activity result before the base class does.
        huaweiStoreHelper.onActivityResult(activity, requestCode, resultCode, data)
        super.onActivityResult(activity, requestCode, resultCode, data)
    }
}

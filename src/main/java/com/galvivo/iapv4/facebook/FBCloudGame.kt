/*
 * Drives purchases for Facebook cloud games: marketConnect checks the Facebook SDK, waits for the
 * purchase library to be ready, then loads the catalog into fbCloudGameProducts and marks the
 * market initialized. purchase and restore share the isPurchasing and isRestoring flags so that
 * neither starts while either is set; each sets its own flag before calling the helper with
 * FBCloudGamePurchaseCallback or FBCloudGameRestoreCallback. transactionFinish consumes a purchase
 * and reports it with a receipt through IAPV4Impl.
 */
package com.galvivo.iapv4.facebook

import com.facebook.FacebookSdk
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.prilerex.hivecore.HiveCoreInitProvider
import java.util.concurrent.ConcurrentHashMap

/**
 * Facebook cloud games through the gaming services' InAppPurchaseLibrary (FBCloudGameHelper).
 */
object FBCloudGame : BaseMarketAPI() {
    /**
     * Keyed by productID; a catalog load adds or overwrites entries but nothing here removes them,
     * so a reconnect keeps entries from earlier loads.
     */
    val fbCloudGameProducts: MutableMap<String, FBCloudGameProduct> = ConcurrentHashMap()
    /**
     * Set true here just before a purchase or restore starts; while either flag is true, new
     * purchases and restores are refused with IN_PROGRESS.
     */
    var isPurchasing = false
    var isRestoring = false
    /**
     * Lazy, so the helper is created on first use with the context from HiveCoreInitProvider.
     */
    private val fbCloudGameHelper by lazy { FBCloudGameHelper(HiveCoreInitProvider.initContext) }

    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        val marketTypes = arrayListOf(IAPV4.IAPV4Type.FACEBOOK_CLOUD_GAME)
        // The purchase library needs the Facebook SDK, which runs only where the app is set up
        // for Facebook.
        if (!FacebookSdk.isInitialized()) {
            // Each failure path marks the market uninitialized before reporting, so a failed
            // reconnect does not leave an earlier success standing.
            setInitialized(false)
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] FBCloudGame: Facebook SDK not initialized"), marketTypes)
            return
        }
        fbCloudGameHelper.onReady { ready ->
            if (!ready) {
                setInitialized(false)
                listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] FBCloudGame not ready"), marketTypes)
                return@onReady
            }
            fbCloudGameHelper.getCatalog { success, products ->
                if (success && products != null) {
                    // A successful catalog with zero products still counts as connected;
                    // getProductInfo then reports the empty catalog.
                    products.forEach { fbCloudGameProducts[it.productID] = it }
                    setInitialized(true)
                    listener.onIAPV4MarketInfo(ResultAPI(), marketTypes)
                } else {
                    setInitialized(false)
                    listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] FBCloudGame catalog failed"), marketTypes)
                }
            }
        }
    }

    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        if (fbCloudGameProducts.isEmpty()) {
            listener.onIAPV4ProductInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ProductNotExist, "[HiveIAP] FBCloudGame catalog is empty"), null, 0)
        } else {
            internalProductInfo("FBCloudGame", ArrayList(fbCloudGameProducts.values), listener)
        }
    }

    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        if (isPurchasing || isRestoring) {
            // When both flags are set the purchase wins, so the code names a purchase in progress.
            val code = if (isPurchasing) ResultAPI.Code.IAPV4InProgressPurchasing else ResultAPI.Code.IAPV4InProgressRestoring
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, code, "[HiveIAP] FBCloudGame purchase in progress"), null, listener)
            return
        }
        val product = getProductInfo(marketPid)
        val marketProduct = fbCloudGameProducts[marketPid]
        // Both the shared product info and the catalog entry are required, because both are handed
        // to the purchase callback.
        if (product == null || marketProduct == null) {
            val message = "[HiveIAP] FBCloudGame purchase error: need product info for market pid"
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID, message), null, listener)
            return
        }
        // The flag is set only after every check passes, so a rejected call leaves no flag behind.
        isPurchasing = true
        fbCloudGameHelper.purchase(marketPid, additionalInfo, FBCloudGamePurchaseCallback(listener, product, marketProduct))
    }

    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        if (isPurchasing || isRestoring) {
            val code = if (isPurchasing) ResultAPI.Code.IAPV4InProgressPurchasing else ResultAPI.Code.IAPV4InProgressRestoring
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, code, "[HiveIAP] FBCloudGame restore in progress"), null, listener)
            return
        }
        isRestoring = true
        fbCloudGameHelper.getPurchases(FBCloudGameRestoreCallback(listener))
    }

    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        // On success the receipt is built only if both product records exist, otherwise the finish
        // still succeeds with a null receipt; any failure, including a missing purchase, is
        // reported as IAPV4FinishMarketPidEmpty.
        fbCloudGameHelper.consumePurchase(marketPid) { success, error, purchase ->
            if (success && purchase != null) {
                val product = getProductInfo(marketPid)
                val marketProduct = fbCloudGameProducts[marketPid]
                val receipt = if (product != null && marketProduct != null) FBCloudGameReceipt(product, marketProduct, purchase) else null
                IAPV4Impl.onTransactionFinish(ResultAPI(), marketPid, receipt, listener)
            } else {
                val message = "[HiveIAP] FBCloudGame transactionFinish failed($marketPid): $error"
                LoggerImpl.w(message)
                IAPV4Impl.onTransactionFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FinishMarketPidEmpty, message), marketPid, null, listener)
            }
        }
    }
}

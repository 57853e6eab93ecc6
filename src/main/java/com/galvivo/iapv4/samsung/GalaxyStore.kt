/*
 * Connects the IAP layer to the Samsung Galaxy Store through one GalaxyStoreHelper that is built
 * on first use. marketConnect asks Samsung for the details of every configured market pid and
 * caches them by item id. getProductInfo, purchase and restore all read that cache. Each Samsung
 * callback turns the library's error code into a ResultAPI and reports it to the listener, either
 * directly or through IAPV4Impl. onDestroy disposes the helper and marks the market uninitialized,
 * so the next call builds a fresh helper. The product cache is not cleared.
 */
package com.galvivo.iapv4.samsung

import android.app.Activity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.iapv4.MarketProduct
import com.prilerex.hivecore.HiveCoreInitProvider
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo
import java.util.concurrent.ConcurrentHashMap

/**
 * Samsung Galaxy Store through the Samsung IAP library (GalaxyStoreHelper).
 */
object GalaxyStore : BaseMarketAPI() {
    /**
     * Written only by a successful marketConnect and never cleared here. If the same item id comes
     * back twice, the later entry wins.
     */
    private val galaxyStoreProducts = ConcurrentHashMap<String, GalaxyStoreProduct>()
    /**
     * Stays null until the galaxyStoreHelper getter first runs, and again after onDestroy.
     */
    private var helper: GalaxyStoreHelper? = null
    /**
     * Built from the app's init context on first read and then reused, so every Samsung call
     * shares one helper.
     */
    private val galaxyStoreHelper: GalaxyStoreHelper
        get() = helper ?: GalaxyStoreHelper(HiveCoreInitProvider.initContext).also { helper = it }

    /** Samsung's code for a payment the user cancelled. */
    private const val IAP_PAYMENT_IS_CANCELED = 1

    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        val marketTypes = arrayListOf(IAPV4.IAPV4Type.SAMSUNG_GALAXYSTORE)
        // The pids go to Samsung as one comma-joined string, e.g. ["gem_100", "gem_500"] becomes
        // "gem_100,gem_500".
        galaxyStoreHelper.getProductsDetails(market.marketPidList.joinToString(",")) { error, productList ->
            if (error.errorCode == IapHelper.IAP_ERROR_NONE && productList != null) {
                productList.forEach { vo ->
                    galaxyStoreProducts[vo.itemId] = GalaxyStoreProduct(vo).apply {
                        setMarketPid(vo.itemId)
                        setMarketCurrency(vo.currencyCode ?: "")
                        // The price is parsed from Samsung's formatted price string together with
                        // its currency code. Currency, title and description fall back to "" when
                        // the library gives null.
                        setMarketPrice(MarketProduct.parsePrice(vo.itemPriceString, vo.currencyCode))
                        setMarketTitle(vo.itemName ?: "")
                        setMarketDescription(vo.itemDesc ?: "")
                    }
                }
                // An empty product list still counts as success. It marks the market initialized
                // and leaves the cache as it was.
                setInitialized(true)
                listener.onIAPV4MarketInfo(ResultAPI(), marketTypes)
            } else {
                // Any library error, or a null list, leaves the market uninitialized and reports
                // IAPV4FailMarketConnect with the dumped error.
                setInitialized(false)
                val message = "[HiveIAP] GalaxyStore marketConnect failed: ${error.dump()}"
                LoggerImpl.w(message)
                listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailMarketConnect, message), marketTypes)
            }
        }
    }

    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        // Before a successful marketConnect, or when it returned no items, this fails with
        // IAPV4ProductNotExist, a null list and a count of 0.
        if (galaxyStoreProducts.isEmpty()) {
            val message = "[HiveIAP] GalaxyStore getProductInfo product detail is empty."
            listener.onIAPV4ProductInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ProductNotExist, message), null, 0)
        } else {
            // Passes a copy of the cached values, so later cache writes don't change the list
            // handed on.
            internalProductInfo("GalaxyStore", ArrayList(galaxyStoreProducts.values), listener)
        }
    }

    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        // A pid with no known product fails with INVALID_PARAM before any Samsung call is made.
        val product = getProductInfo(marketPid)
        if (product == null) {
            val message = "[HiveIAP] GalaxyStore purchase error: need product info for market pid"
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID, message), null, listener)
            return
        }
        // A null additionalInfo is sent to Samsung as an empty string.
        galaxyStoreHelper.purchaseItem(marketPid, additionalInfo ?: "") { error, purchaseVo ->
            val result = when {
                // Success needs both IAP_ERROR_NONE and a non-null purchase. Error code 1 is
                // treated as a user cancel; every other case is a payment failure.
                error.errorCode == IapHelper.IAP_ERROR_NONE && purchaseVo != null -> ResultAPI()
                error.errorCode == IAP_PAYMENT_IS_CANCELED -> ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPV4CancelPayment, "[HiveIAP] GalaxyStore purchase canceled")
                else -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, "[HiveIAP] GalaxyStore purchase failed: ${error.dump()}")
            }
            // A receipt is built only on success, and the first branch guarantees purchaseVo is
            // non-null there, so the !! holds.
            IAPV4Impl.onPurchaseFinish(result, if (result.isSuccess()) GalaxyStoreReceipt(product, purchaseVo!!) else null, listener)
        }
    }

    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        // Lists the consumable items the user still owns, meaning bought but not yet consumed.
        galaxyStoreHelper.getConsumableOwnedList { error, items ->
            if (error.errorCode != IapHelper.IAP_ERROR_NONE || items == null) {
                val message = "[HiveIAP] GalaxyStore restore failed: ${error.dump()}"
                IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailToRestore, message), null, listener)
                return@getConsumableOwnedList
            }
            val receipts = ArrayList<IAPV4.IAPV4Receipt>()
            // Owned items whose id has no known product are skipped. Each kept item gets a
            // PurchaseVo rebuilt from its JSON string.
            items.forEach { item ->
                getProductInfo(item.itemId)?.let { receipts.add(GalaxyStoreReceipt(it, PurchaseVo(item.jsonString))) }
            }
            // When nothing matched, the result is RESTORE_NOT_OWNED and the receipt list is null
            // rather than empty.
            val result = if (receipts.isEmpty()) {
                ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] GalaxyStore restore: nothing to restore")
            } else ResultAPI()
            IAPV4Impl.onRestoreFinish(result, if (receipts.isEmpty()) null else receipts, listener)
        }
    }

    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        // Consumes the item on Samsung's side. TransactionFinishCallback reports the result for
        // this pid to the listener.
        galaxyStoreHelper.consumeItem(marketPid, TransactionFinishCallback(marketPid, listener))
    }

    override fun onDestroy(activity: Activity) {
        // Reads the backing field, not the getter, so no helper is created just to be disposed.
        helper?.disposeIapHelper()
        helper = null
        setInitialized(false)
        super.onDestroy(activity)
    }
}

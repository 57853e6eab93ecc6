/*
 * Holds the state that all market adapters share and sends product queries to the selected market.
 * setMarket must run before anything reads market, because its getter throws until then. The query
 * entry points go through checkProductQuery, which picks the adapter stored in IAPV4Impl.markets
 * under IAPV4Impl.selectedMarket. internalProductInfo and internalSubscriptionProductInfo take the
 * market SDK's products and join them with the server list from IAPV4Network.product. They then
 * fill the products map and set the matching fetched flag. Any call a subclass does not override
 * answers with a NOT_SUPPORTED result built by notSupported.
 */
package com.galvivo.iapv4

import android.app.Activity
import android.content.Intent
import android.os.Handler
import com.galvivo.IAPV4.IAPV4BalanceInfoListener
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4TransactionMultiFinishListener
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import org.json.JSONObject

/**
 * Common part of every market adapter: the market entry from the server, the connected flag, the
 * products merged from the server list and the market's own product details, and the default
 * answers of the calls a market does not support.
 */
abstract class BaseMarketAPI {
    @JvmField
    var initialized = false

    /**
     * Stays null until setMarket runs. Reading market throws IllegalStateException while it is
     * null, so mergeProducts needs setMarket to have run first.
     */
    private var marketInfo: IAPV4Impl.IAPV4Market? = null

    val market: IAPV4Impl.IAPV4Market
        get() = marketInfo ?: throw IllegalStateException("market is not set")

    /** Products merged by internalProductInfo / internalSubscriptionProductInfo, by market pid. */
    protected val products = ConcurrentHashMap<String, IAPV4Product>()

    /**
     * mergeProducts sets this to true after a non-empty consumable merge, and nothing in this
     * class sets it back to false.
     */
    var isGetConsumableProductList = false
    /**
     * Set the same way after a non-empty merge whose pidType is PID_TYPE_SUBSCRIPTION.
     */
    var isGetSubscriptionProductList = false

    fun setMarket(market: IAPV4Impl.IAPV4Market) {
        marketInfo = market
    }

    fun isInitialized(): Boolean = initialized

    fun setInitialized(initialized: Boolean) {
        this.initialized = initialized
    }

    /**
     * Returns only what mergeProducts stored, so it gives null for a pid not yet merged or one
     * that the server or the market left out.
     */
    open fun getProductInfo(marketPid: String): IAPV4Product? = products[marketPid]

    abstract fun marketConnect(listener: IAPV4MarketInfoListener)

    abstract fun getProductInfo(listener: IAPV4ProductInfoListener)

    abstract fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener)

    abstract fun restore(listener: IAPV4RestoreListener)

    abstract fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener)

    /**
     * Answers at once on the caller's thread with a NOT_SUPPORTED result, no list and a balance of
     * 0.
     */
    open fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        listener.onIAPV4ProductInfo(notSupported("getSubscriptionProductInfo"), null, 0)
    }

    open fun purchaseSubscriptionUpdate(marketPid: String, oldMarketPid: String?, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        // Unlike getSubscriptionProductInfo, this not-supported answer goes through
        // IAPV4Impl.onPurchaseFinish instead of straight to the listener.
        IAPV4Impl.onPurchaseFinish(notSupported("purchaseSubscriptionUpdate"), null, listener)
    }

    open fun restoreSubscription(listener: IAPV4RestoreListener) {
        IAPV4Impl.onRestoreFinish(notSupported("restoreSubscription"), null, listener)
    }

    /**
     * Finishes the pids one after another through transactionFinish (each success sends its own
     * post-purchase log there) and answers once with the results in the order of the pids. It
     * blocks its thread until every pid has answered, so IAPV4Impl runs it through
     * Android.executeAsync with a time limit.
     */
    open fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4TransactionMultiFinishListener) {
        // Each pid waits on its latch before the next one starts, so this list follows the order
        // of marketPidList with one result per answered pid.
        val resultList = ArrayList<ResultAPI>()
        marketPidList.forEach { marketPid ->
            val latch = CountDownLatch(1)
            transactionFinish(marketPid, object : IAPV4TransactionFinishListener {
                override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) {
                    resultList.add(result)
                    latch.countDown()
                }
            })
            // The wait has no timeout of its own; it returns only when this pid's callback counts
            // the latch down.
            latch.await()
        }
        // The third list is always passed empty. An empty marketPidList skips the loop and answers
        // with no results.
        IAPV4Impl.onTransactionMultiFinish(resultList, marketPidList, ArrayList(), listener)
    }

    open fun getBalanceInfo(listener: IAPV4BalanceInfoListener) {
        // Answers with a balance of 0 along with the not-supported result; showCharge does the
        // same.
        listener.onIAPV4Balance(notSupported("getBalanceInfo"), 0)
    }

    open fun showCharge(listener: IAPV4BalanceInfoListener) {
        listener.onIAPV4Balance(notSupported("showCharge"), 0)
    }

    open fun showMarketSelection(listener: IAPV4MarketInfoListener) {
        listener.onIAPV4MarketInfo(notSupported("showMarketSelection"), null)
    }

    /**
     * These lifecycle hooks do nothing by default, so a subclass that does not override them
     * ignores these events.
     */
    open fun onResume(activity: Activity) {}

    open fun onPause(activity: Activity) {}

    open fun onDestroy(activity: Activity) {}

    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}

    /**
     * IAPV4Impl.getProductInfo: the selected market's products, answered on the main thread.
     */
    suspend fun loadProductInfo(listener: IAPV4ProductInfoListener, handler: Handler) {
        // checkProductQuery returns the selected market's adapter, which need not be this
        // instance, so the query may run on a different adapter than the receiver.
        val market = checkProductQuery("getProductInfo")
        if (market == null) {
            // The failure is posted as well, so the listener always hears on the handler's thread.
            handler.post { listener.onIAPV4ProductInfo(needMarketConnect("getProductInfo"), null, 0) }
            return
        }
        // postingListener re-posts the market's answer to the handler, whatever thread the market
        // SDK calls back on.
        market.getProductInfo(postingListener(listener, handler))
    }

    suspend fun loadSubscriptionProductInfo(listener: IAPV4ProductInfoListener, handler: Handler) {
        val market = checkProductQuery("getSubscriptionProductInfo")
        if (market == null) {
            handler.post { listener.onIAPV4ProductInfo(needMarketConnect("getSubscriptionProductInfo"), null, 0) }
            return
        }
        // An adapter that does not override getSubscriptionProductInfo answers NOT_SUPPORTED here,
        // and that answer is also posted through the handler.
        market.getSubscriptionProductInfo(postingListener(listener, handler))
    }

    /**
     * The selected market's products, limited to the given pids (all of them for a null or empty
     * list).
     */
    fun getMarketProductInfo(marketPidList: ArrayList<String>?, listener: IAPV4ProductInfoListener) {
        // Unlike the load functions, this has no handler. A failure answers synchronously on the
        // caller's thread, and a success answers on whatever thread the market calls back on.
        val market = checkProductQuery("getMarketProductInfo")
        if (market == null) {
            listener.onIAPV4ProductInfo(needMarketConnect("getMarketProductInfo"), null, 0)
            return
        }
        market.getProductInfo(object : IAPV4ProductInfoListener {
            override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4Product>?, balance: Int) {
                // The filter keeps the market's order. For example, products [a, b, c] with
                // marketPidList [c, a] give [a, c]. Requested pids the market lacks are simply
                // absent, and a null product list stays null.
                val list = if (marketPidList.isNullOrEmpty()) iapV4ProductList
                else iapV4ProductList?.filterTo(ArrayList()) { marketPidList.contains(it.marketPid) }
                listener.onIAPV4ProductInfo(result, list, balance)
            }
        })
    }

    /**
     * Merges the server's product list of this market with the products the market SDK answered:
     * price, currency, title and description come from the market where it gives them, the rest
     * from the server.
     * Server products the market does not know are left out.
     */
    fun internalProductInfo(store: String, marketProducts: ArrayList<out MarketProduct>, listener: IAPV4ProductInfoListener) {
        mergeProducts(store, IAPV4Network.PID_TYPE_CONSUMABLE, marketProducts, listener)
    }

    fun internalSubscriptionProductInfo(store: String, marketProducts: ArrayList<out MarketProduct>, listener: IAPV4ProductInfoListener) {
        mergeProducts(store, IAPV4Network.PID_TYPE_SUBSCRIPTION, marketProducts, listener)
    }

    private fun mergeProducts(store: String, pidType: String, marketProducts: ArrayList<out MarketProduct>, listener: IAPV4ProductInfoListener) {
        // Only the pids that the market SDK returned are sent to the server.
        val pids = ArrayList(marketProducts.map { it.marketPid })
        // market.iapType.value is passed as the server's market id. Reading market throws if
        // setMarket never ran.
        IAPV4Network.product(market.iapType.value, pidType, pids) { result, serverProducts ->
            if (result.isFailure() || serverProducts == null) {
                // A failed request or a missing list answers with the server's result and no
                // products, and leaves products and both flags untouched.
                LoggerImpl.w("[HiveIAP] $store product info failed: $result")
                listener.onIAPV4ProductInfo(result, null, 0)
                return@product
            }
            val merged = ArrayList<IAPV4Product>()
            for (i in 0 until serverProducts.length()) {
                // A server entry that IAPV4Product cannot parse is logged and skipped, so one bad
                // entry does not fail the whole list.
                val serverProduct = runCatching { IAPV4Product(serverProducts.getJSONObject(i).toString()) }
                    .onFailure { LoggerImpl.w("[HiveIAP] $store invalid server product: $it") }
                    .getOrNull() ?: continue
                // The server's entry order decides the merged order. A server pid with no market
                // match is dropped, and duplicate market pids use the first match.
                val marketProduct = marketProducts.firstOrNull { it.marketPid == serverProduct.marketPid } ?: continue
                // Market values win when they are present. A blank market currency falls back to
                // the server currency, and a market price of 0.0 or below falls back to the server
                // price; for example, market 0.0 and server 1.99 give 1.99. displayPrice always
                // comes from the server. The last argument is the market product's JSON, or {} if
                // toJSONObject throws.
                merged.add(IAPV4Product(
                    serverProduct.productType,
                    serverProduct.marketPid,
                    marketProduct.marketCurrency.ifBlank { serverProduct.currency },
                    marketProduct.marketPrice.takeIf { it > 0 } ?: serverProduct.price,
                    serverProduct.displayPrice,
                    marketProduct.marketTitle.ifBlank { serverProduct.title },
                    marketProduct.marketDescription.ifBlank { serverProduct.description },
                    runCatching { marketProduct.toJSONObject() }.getOrDefault(JSONObject()).toString()
                ).apply {
                    // These four fields have no market counterpart, so they are copied from the
                    // server entry.
                    displayOriginalPrice = serverProduct.displayOriginalPrice
                    originalPrice = serverProduct.originalPrice
                    iconURL = serverProduct.iconURL
                    coinsReward = serverProduct.coinsReward
                })
            }
            // An empty merge answers IAPV4ProductNotExist and, as on failure, leaves earlier
            // products and both flags as they were.
            if (merged.isEmpty()) {
                val message = "[HiveIAP] $store product info: no product both on the server and in the market"
                LoggerImpl.w(message)
                listener.onIAPV4ProductInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ProductNotExist, message), null, 0)
                return@product
            }
            // Entries are added or replaced by pid and never removed, so products from earlier
            // merges of either type remain.
            merged.forEach { products[it.marketPid] = it }
            if (pidType == IAPV4Network.PID_TYPE_SUBSCRIPTION) isGetSubscriptionProductList = true
            else isGetConsumableProductList = true
            // The balance is always 0 on this path.
            listener.onIAPV4ProductInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] $store product info success"), merged, 0)
        }
    }

    /** Returns the selected, connected market, or null when a market connect is still needed. */
    private fun checkProductQuery(apiName: String): BaseMarketAPI? {
        // A selectedMarket of 0 is treated the same as missing SDK or IAP setup, and this is the
        // only case that logs.
        if (!HiveLifecycle.isSdkSetup() || !IAPV4Impl.isInitialized() || IAPV4Impl.selectedMarket == 0) {
            LoggerImpl.e("[HiveIAP] $apiName need market initialize")
            return null
        }
        // Also returns null, without logging, when the selected id has no adapter in
        // IAPV4Impl.markets or that adapter has not been marked initialized.
        return IAPV4Impl.markets[IAPV4Impl.selectedMarket]?.takeIf { it.isInitialized() }
    }

    /**
     * Picks the error from the SDK setup check alone. Without setup it gives NEED_INITIALIZE with
     * IAPV4NotInitialize. Otherwise it gives RESPONSE_FAIL with IAPV4NeedMarketConnect, even when
     * checkProductQuery failed for another reason.
     */
    private fun needMarketConnect(apiName: String) =
        if (!HiveLifecycle.isSdkSetup()) ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.IAPV4NotInitialize, "[HiveIAP] $apiName need auth initialize")
        else ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect, "[HiveIAP] $apiName need market initialize")

    private fun postingListener(listener: IAPV4ProductInfoListener, handler: Handler) = object : IAPV4ProductInfoListener {
        override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4Product>?, balance: Int) {
            handler.post { listener.onIAPV4ProductInfo(result, iapV4ProductList, balance) }
        }
    }

    /**
     * javaClass.simpleName is the concrete adapter's class, so the message names the subclass that
     * lacks the call.
     */
    protected fun notSupported(apiName: String) =
        ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] ${javaClass.simpleName} $apiName not supported")
}

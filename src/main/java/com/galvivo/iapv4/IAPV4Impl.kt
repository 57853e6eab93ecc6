/*
 * Acts as the single in-app purchase entry point: it asks the server which markets this app
 * supports, connects each store adapter it knows, and then routes every purchase, restore, finish
 * and balance call to the adapter whose key is in selectedMarket. marketConnect must succeed
 * before the other calls; until then checkParams and the selectedMarket == 0 checks turn requests
 * away with NeedMarketConnect results. Finished purchases and restores flow back through the
 * on*Finish methods, which send purchase logs to the server and then post the caller's listener on
 * the main thread. Lifecycle callbacks are passed to every stored adapter. TransactionInfo keeps a
 * persisted list of pending transactions that blocks a repeat purchase until a restore clears it.
 */
package com.galvivo.iapv4

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCheck
import com.prilerex.hiveprotocol.iapv4.Market
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4BalanceInfoListener
import com.galvivo.IAPV4.IAPV4CheckPromotePurchaseListener
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4TransactionMultiFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl.AnalyticsRevenue
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.Property
import com.galvivo.iapv4.amazon.Amazon
import com.galvivo.iapv4.facebook.FBCloudGame
import com.galvivo.iapv4.google.PlayStore
import com.galvivo.iapv4.huawei.Huawei
import com.galvivo.iapv4.lebi.LebiStore
import com.galvivo.iapv4.onestore.OneStore
import com.galvivo.iapv4.onestoreapi4.OneStoreApi4
import com.galvivo.iapv4.oppo.OppoStore
import com.galvivo.iapv4.samsung.GalaxyStore
import com.galvivo.iapv4.vivo.VivoStore
import com.galvivo.iapv4.xiaomi.XiaomiStore
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.standalone.HiveLifecycle.HiveAccount
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import java.io.Serializable
import java.text.NumberFormat
import java.util.concurrent.Callable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A singleton object, so its fields are shared process-wide by every caller and by the store
 * adapters that call back into it.
 */
object IAPV4Impl : BaseMarketAPI() {
    /**
     * Key of the active market in markets, taken from IAPV4Type.value; 0 means no market has been
     * chosen, and every routed API returns IAPV4NeedMarketConnect while it stays 0.
     */
    var selectedMarket: Int = 0
    /**
     * Adapter per IAPV4Type.value. The init block fills every key with NotSupportMarket, so
     * markets[key] returns an adapter for any known type value, and marketConnect later overwrites
     * only the keys the server returns.
     */
    val markets = SparseArray<BaseMarketAPI>()

    /**
     * Guards the market selection web dialog. It is set before the dialog opens and cleared only
     * by the dialog's close callback, so a second showMarketSelection during that window gets
     * IAPV4InProgressMarketSelect.
     */
    internal var isShowPayment = false
    /**
     * True only while the server market request is outstanding. A second marketConnect in that
     * window is refused with IN_PROGRESS.
     */
    private var isMarketConnecting = false

    /**
     * Market selection page URL from the last server market response; showMarketSelection opens it
     * only when it is not blank.
     */
    private var marketSelectUrl: String? = null
    /**
     * One-shot pid handed over by setPromotePurchaseMarketPid; checkPromotePurchase delivers it
     * once and then clears it.
     */
    private var promotePurchaseMarketPid: String? = null

    /**
     * Tracks whether the host activity is paused; it is only written in this object.
     */
    private var isPause = false

    /**
     * Runs once when the object is first touched. It seeds the market table and hooks into the
     * activity and SDK lifecycles before any API call is handled.
     */
    init {
        LoggerImpl.d("[HiveIAP] create HiveIAP")

        // Pre-filling every type with NotSupportMarket means lookups by a type value never return
        // null, even for types the server did not send.
        IAPV4.IAPV4Type.values().forEach {
            markets.put(it.value, NotSupportMarket)
        }

        // Forwards host activity events to this object, which in turn fans them out to every
        // stored market adapter.
        HiveActivity.registerHiveActivityLifecycleListeners(object : OnActivityLifecycle() {
            override fun onStart(activity: Activity) {
                IAPV4Impl.onStart(activity)
            }

            override fun onResume(activity: Activity) {
                this@IAPV4Impl.onResume(activity)
            }

            override fun onPause(activity: Activity) {
                this@IAPV4Impl.onPause(activity)
            }

            override fun onDestroy(activity: Activity) {
                this@IAPV4Impl.onDestroy(activity)
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                this@IAPV4Impl.onActivityResult(activity, requestCode, resultCode, data)
            }
        })

        // Only onReset adds behaviour here; the other overrides simply defer to the interface
        // defaults.
        HiveLifecycle.registerHiveLifecycleListeners(object : HiveLifecycle.HiveLifecycleListener {
            override fun onInitializeFinished() {
                super.onInitializeFinished()
            }

            override fun onSetupFinished() {
                super.onSetupFinished()
            }

            override fun onSignIn(account: HiveAccount) {
                super.onSignIn(account)
            }

            override fun onSignOut() {
                super.onSignOut()
            }

            override fun onProcessUri(uri: String?) {
                super.onProcessUri(uri)
            }

            // An SDK reset drops the persisted pending transactions and clears the log sender, so
            // no purchase state carries over into the next session.
            override fun onReset() {
                TransactionInfo.reset()
                IAPV4LogSender.reset()
            }
        })
    }

    /**
     * Sends the market request, chooses selectedMarket, then registers and connects each market
     * adapter named in the server response. Early failures are posted to the main thread. Each
     * adapter's own connect result is forwarded to the caller unchanged through marketListener, so
     * a response listing several markets can lead to more than one callback.
     */
    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.d("[HiveIAP] initialize")

        // A Handler bound to the main looper works from any calling thread, so results posted
        // through it always reach the listener on the UI thread.
        val mainThreadHandler = Handler(Looper.getMainLooper())

        // The SDK must be set up first; the initialized flag is cleared so that later checkParams
        // calls also fail until a successful connect.
        if (!HiveLifecycle.isSdkSetup()) {
            setInitialized(false)
            mainThreadHandler.post {
                val message = "[HiveIAP] initialize : need auth initialize"
                LoggerImpl.e(message)

                listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.IAPV4NotInitialize, message), null)
            }

            return
        }

        // Because this flag is cleared as soon as the server response arrives, a new connect can
        // start while adapter connects from the previous one are still running.
        if (isMarketConnecting) {
            mainThreadHandler.post {
                val message = "[HiveIAP] initialize : Already market connect in progress"
                LoggerImpl.e(message)

                listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressMarketConnect, message), null)
            }

            return
        }

        // Must be set before the request goes out so that a concurrent call sees it.
        isMarketConnecting = true

        // The callback gets the result, the raw Market response, the parsed market list and the
        // selection page URL.
        IAPV4Network.market("all") { resultAPI, requestMarketApi: Market, marketList, marketSelectUrl ->
            LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_MARKET")

            // Cleared first so that every exit path below, including the error returns, allows a
            // retry.
            isMarketConnecting = false

            // A failed response or a null list leaves the SDK uninitialized and hands the server's
            // result straight to the caller.
            if (!requestMarketApi.response.isSuccess() || marketList == null) {
                setInitialized(false)
                mainThreadHandler.post {
                    LoggerImpl.w("[HiveIAP] onMarketListener: ResponseMarket instance error ${resultAPI}")
                    listener.onIAPV4MarketInfo(resultAPI, null)
                }

                return@market
            }

            // Chooses selectedMarket from the stored "iapv4.selected_market" property, but only if
            // that id is present in the server list. Example: property "3" with list types [1, 3]:
            // the first item sets 0 and the second matches, so selectedMarket becomes 3. With no
            // match it ends as 0.
            fun matchPropertyMarketId() {
                // A missing, blank or non-numeric property value all read as 0; the runCatching
                // turns a NumberFormatException into 0 here.
                fun getPropertyMarketId(): Int {
                    val value = Property.INSTANCE.getValue("iapv4.selected_market")
                    if (!value.isNullOrBlank()) {
                        return runCatching { value.toInt() }.getOrDefault(0)
                    }

                    return 0
                }

                val propertyMarketId = getPropertyMarketId()
                marketList.forEach {
                    if (it.iapType.value == propertyMarketId) {
                        selectedMarket = propertyMarketId

                        LoggerImpl.d("[HiveIAP] match with selected market property.")

                        return
                    }
                    // Reached only for items that do not match, so the value after the loop is the
                    // property id when any item matched and 0 otherwise.
                    selectedMarket = 0
                }

                if (selectedMarket == 0) {
                    LoggerImpl.d("[HiveIAP] mismatch between response market ids and selected market property.")
                }
            }

            // A single server market is always selected, with no property lookup; with two or more
            // the stored property decides, and with none the selection is left to
            // matchPropertyMarketId over an empty list.
            fun checkAutoSelectedMarketId() {
                if (marketList.size == 1) {
                    LoggerImpl.i("[HiveIAP] Market list length: 1")
                    selectedMarket = marketList[0].iapType.value

                    return
                }

                matchPropertyMarketId()
            }

            // Selection runs before the empty-list check, so an empty response still goes through
            // matchPropertyMarketId and leaves selectedMarket at its previous value.
            checkAutoSelectedMarketId()
            LoggerImpl.i("[HiveIAP] selectedMarket: $selectedMarket")
            // The URL is stored even when empty; showMarketSelection treats a blank URL as
            // auto-selection or as an error.
            this@IAPV4Impl.marketSelectUrl = marketSelectUrl
            LoggerImpl.i("[HiveIAP] marketSelectUrl: ${this@IAPV4Impl.marketSelectUrl}")

            // Wraps the caller's listener so that every adapter reports its connect result through
            // one object.
            val marketListener = object : IAPV4MarketInfoListener {
                override fun onIAPV4MarketInfo(resultAPI: ResultAPI, marketList: ArrayList<IAPV4Type>?) {
                    listener.onIAPV4MarketInfo(resultAPI, marketList)
                }
            }

            // An empty server list is treated as a connect failure and reported as
            // IAPV4FailMarketConnect.
            if (marketList.isEmpty()) {
                setInitialized(false)
                mainThreadHandler.post {
                    val message = "[HiveIAP] initialize : No response market data in IAP Server."
                    LoggerImpl.e(message)
                    listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailMarketConnect, message), null)
                }

                return@market
            }

            // Set before the adapters connect, so checkParams passes its initialized step while
            // the adapters are still starting.
            setInitialized(true)

            // For each server market, the matching adapter gets its IAPV4Market data, is stored
            // under that type's key, and starts its own connect.
            marketList.forEach { market ->
                LoggerImpl.i("[HiveIAP] Market: $market")
                when (market.iapType) {
                    IAPV4Type.GOOGLE_PLAYSTORE -> PlayStore.apply {
                        setMarket(market)
                        markets.put(IAPV4Type.GOOGLE_PLAYSTORE.value, this)
                        marketConnect(marketListener)
                    }
                    IAPV4Type.HIVE_LEBI -> LebiStore.apply {
                        setMarket(market)
                        markets.put(IAPV4Type.HIVE_LEBI.value, this)
                        marketConnect(marketListener)
                    }
                    // ONESTORE picks its adapter by receipt level: level 4 uses OneStoreApi4 and
                    // any other level uses OneStore. Both go under the same ONESTORE key.
                    IAPV4Type.ONESTORE -> {
                        if (market.receiptLevel == 4) {
                            OneStoreApi4.apply {
                                setMarket(market)
                                markets.put(IAPV4Type.ONESTORE.value, this)
                                marketConnect(marketListener)
                            }
                        } else {
                            OneStore.apply {
                                setMarket(market)
                                markets.put(IAPV4Type.ONESTORE.value, this)
                                marketConnect(marketListener)
                            }
                        }
                    }
                    IAPV4Type.AMAZON_APPSTORE -> Amazon.apply {
                        setMarket(market)
                        markets.put(IAPV4Type.AMAZON_APPSTORE.value, this)
                        marketConnect(marketListener)
                    }

                    IAPV4Type.SAMSUNG_GALAXYSTORE -> GalaxyStore.apply {
                        setMarket(market)
                        markets.put(IAPV4Type.SAMSUNG_GALAXYSTORE.value, this)
                        marketConnect(marketListener)
                    }
                    IAPV4Type.HUAWEI_APPGALLERY -> Huawei.apply {
                        setMarket(market)
                        markets.put(IAPV4Type.HUAWEI_APPGALLERY.value, this)
                        marketConnect(marketListener)
                    }
                    IAPV4Type.OPPO_APPMARKET -> OppoStore.apply {
                        setMarket(market)
                        markets.put(IAPV4Type.OPPO_APPMARKET.value, this)
                        marketConnect(marketListener)
                    }
                    IAPV4Type.VIVO_APPSTORE -> VivoStore.apply {
                        setMarket(market)
                        markets.put(IAPV4Type.VIVO_APPSTORE.value, this)
                        marketConnect(marketListener)
                    }
                    IAPV4Type.XIAOMI_APPSTORE -> XiaomiStore.apply {
                        setMarket(market)
                        markets.put(IAPV4Type.XIAOMI_APPSTORE.value, this)
                        marketConnect(marketListener)
                    }
                    // The same Huawei adapter is stored under both the global and the China key,
                    // so the two entries share one object and its state.
                    IAPV4Type.HUAWEI_APPGALLERY_CHINA -> Huawei.apply {
                        setMarket(market)
                        markets.put(IAPV4Type.HUAWEI_APPGALLERY_CHINA.value, this)
                        marketConnect(marketListener)
                    }
                    IAPV4Type.FACEBOOK_CLOUD_GAME -> FBCloudGame.apply {
                        setMarket(market)
                        markets.put(IAPV4Type.FACEBOOK_CLOUD_GAME.value, this)
                        marketConnect(marketListener)
                    }
                    else -> {
                        // Types without an adapter keep NotSupportMarket, and the caller gets a
                        // NOT_SUPPORTED result that names that type.
                        markets.put(market.iapType.value, NotSupportMarket)
                        ArrayList<IAPV4Type>().apply {
                            add(market.iapType)
                            marketListener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] initialize not supported market"), this)
                        }
                    }
                }
            }
        }
    }

    /**
     * Product loading runs on the IO dispatcher. The main-thread handler is passed in so that
     * loadProductInfo can deliver the listener result on the UI thread.
     */
    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] getProductInfo")

        val mainThreadHandler = Handler(Looper.getMainLooper())

        CoroutineScope(Dispatchers.IO).launch {
            super.loadProductInfo(listener, mainThreadHandler)
        }
    }

    /**
     * Same pattern as getProductInfo, for subscription products.
     */
    override fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] getSubscriptionProductInfo")

        val mainThreadHandler = Handler(Looper.getMainLooper())

        CoroutineScope(Dispatchers.IO).launch {
            super.loadSubscriptionProductInfo(listener, mainThreadHandler)
        }
    }

    /**
     * Synchronized on the object, so purchase calls from several threads are checked and
     * dispatched one at a time. Checks run in a fixed order: common parameter checks, blank pid,
     * selected market, known product, pending transaction. Each failure goes through
     * onPurchaseFinish, so the listener is still called on the main thread.
     */
    @Synchronized
    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.dL("[HiveIAP] purchase marketPid: $marketPid, additionalInfo: $additionalInfo")
        LoggerImpl.dR("[HiveIAP] purchase marketPid: $marketPid, additionalInfo: ")

        // checkParams covers SDK setup, the connect state, sign-in and the selected adapter's own
        // initialization.
        val checkParams = checkParams("purchase", listener)
        if (checkParams.isFailure()) {
            onPurchaseFinish(checkParams, null, listener)

            return
        }

        if (marketPid.isBlank()) {
            val message = "[HiveIAP] purchase need marketPid"
            LoggerImpl.e("[HiveIAP] purchase marketPid is empty")
            onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID, message), null, listener)

            return
        }

        // The purchase needs a market chosen by marketConnect or by the market selection page.
        if (selectedMarket == 0) {
            val message = "[HiveIAP] purchase need initialize, getProductInfo or showPayment API"
            LoggerImpl.w("[HiveIAP] purchase no selected market")
            onPurchaseFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect, message), null, listener)

            return
        } else {
            // The adapter must already hold this pid's product from a product info load; otherwise
            // IAPV4ProductNotExist is returned and the store is never contacted.
            val productInfo = markets[selectedMarket].getProductInfo(marketPid)
            if (productInfo == null) {
                val message = "[HiveIAP] purchase check error: need product info for marketPid: $marketPid"
                LoggerImpl.e(message)
                onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4ProductNotExist, message), null, listener)

                return
            }

            // Body of the pre-purchase log: pid, price, currency and request time in milliseconds.
            val jsonData = JSONObject()
            try {
                put(jsonData, HiveKeys.KEY_market_pid, marketPid)
                put(jsonData, HiveKeys.KEY_price, productInfo.price)
                put(jsonData, HiveKeys.KEY_currency, productInfo.currency)
                put(jsonData, HiveKeys.KEY_request_time_ms, System.currentTimeMillis())
            } catch (e: JSONException) {
                val message = "[HiveIAP] purchase marketPid error: $marketPid"
                LoggerImpl.e("[HiveIAP] purchase marketPid error")

                onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4PurchaseParamJsonException, message), null, listener)

                return
            }

            // A stored transaction for the same market and pid means an earlier purchase was never
            // completed, so the caller is told to restore instead of buying again.
            if (TransactionInfo.isContains(selectedMarket, marketPid)) {
                LoggerImpl.i("[HiveIAP] purchase transaction market id: ${IAPV4Type.findValue(selectedMarket)}")

                val message = "[HiveIAP] purchase need restore, market id: ${IAPV4Type.findValue(selectedMarket)}"
                onPurchaseFinish(ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPV4NeedRestore, message), null, listener)

                return
            }

            // Void purchases come from voidPurchase; they skip the pre-purchase log here, and
            // onPurchaseFinish skips their purchase log as well.
            if (listener !is VoidPurchaseListener) {
                IAPV4Network.purchase(IAPV4Network.REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE, jsonData)
            }

            // From here the adapter owns the flow and is expected to report back through
            // onPurchaseFinish.
            markets[selectedMarket].purchase(marketPid, additionalInfo, listener)

            return
        }
    }

    /**
     * Follows the same check order as purchase, then hands both the new and the old pid to the
     * adapter's subscription update.
     */
    @Synchronized
    override fun purchaseSubscriptionUpdate(marketPid: String, oldMarketPid: String?, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.dL("[HiveIAP] purchaseSubscriptionUpdate marketPid: $marketPid, additionalInfo: $additionalInfo")
        LoggerImpl.dR("[HiveIAP] purchaseSubscriptionUpdate marketPid: $marketPid, additionalInfo: ")

        val checkParams = checkParams("purchaseSubscriptionUpdate", listener)
        if (checkParams.isFailure()) {
            onPurchaseFinish(checkParams, null, listener)

            return
        }

        if (marketPid.isBlank()) {
            val message = "[HiveIAP] purchase need marketPid"
            LoggerImpl.e("[HiveIAP] purchaseSubscriptionUpdate marketPid is empty")
            onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID, message), null, listener)

            return
        }

        if (selectedMarket == 0) {
            val message = "[HiveIAP] purchase need initialize, getProductInfo or showPayment API"
            LoggerImpl.w("[HiveIAP] purchaseSubscriptionUpdate no selected market")
            onPurchaseFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect, message), null, listener)

            return
        } else {
            val productInfo = markets[selectedMarket].getProductInfo(marketPid)
            if (productInfo == null) {
                val message = "[HiveIAP] purchase check error: need product info for marketPid: $marketPid"
                LoggerImpl.e("[HiveIAP] purchaseSubscriptionUpdate check error: need product info for marketPid: $marketPid")
                onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4ProductNotExist, message), null, listener)

                return
            }

            val jsonData = JSONObject()
            try {
                put(jsonData, HiveKeys.KEY_market_pid, marketPid)
                put(jsonData, HiveKeys.KEY_price, productInfo.price)
                put(jsonData, HiveKeys.KEY_currency, productInfo.currency)
                put(jsonData, HiveKeys.KEY_request_time_ms, System.currentTimeMillis())
            } catch (e: JSONException) {
                val message = "[HiveIAP] purchase marketPid error: $marketPid"
                LoggerImpl.e("[HiveIAP] purchaseSubscriptionUpdate marketPid error")

                onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4PurchaseParamJsonException, message), null, listener)

                return
            }

            if (TransactionInfo.isContains(selectedMarket, marketPid)) {
                LoggerImpl.i("[HiveIAP] purchaseSubscriptionUpdate transaction market id: ${IAPV4Type.findValue(selectedMarket)}")

                val message = "[HiveIAP] purchase need restore, market id: ${IAPV4Type.findValue(selectedMarket)}"
                onPurchaseFinish(ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPV4NeedRestore, message), null, listener)

                return
            }

            // The pre-purchase log is sent here for every listener type, because this path has no
            // void variant.
            IAPV4Network.purchase(IAPV4Network.REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE, jsonData)
            markets[selectedMarket].purchaseSubscriptionUpdate(marketPid, oldMarketPid, additionalInfo, listener)

            return
        }
    }

    /**
     * Runs a normal purchase with the listener wrapped as void, so the store flow and the caller's
     * callback still happen but the pre-purchase and purchase logs are skipped.
     */
    @Synchronized
    fun voidPurchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.d("[HiveIAP] voidPurchase marketPid: $marketPid, additionalInfo: $additionalInfo")

        purchase(marketPid, additionalInfo, VoidPurchaseListener(listener).apply { isVoid = true })
    }

    /**
     * When the adapter has not yet loaded its consumable product list, restore first loads
     * products through the adapter and restores only if that load succeeds.
     */
    @Synchronized
    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] restore")

        val checkParams = checkParams("restore", listener)
        if (checkParams.isFailure()) {
            onRestoreFinish(checkParams, null, listener)

            return
        }

        if (selectedMarket == 0) {
            val message = "[HiveIAP] restore need initialize, getProductInfo or showPayment API"
            LoggerImpl.w("[HiveIAP] restore no selected market")
            onRestoreFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect, message), null, listener)

            return
        } else if (!markets[selectedMarket].isGetConsumableProductList) {
            // The load result is handled in a callback. It reads selectedMarket again when it
            // fires, so the restore goes to whatever market is selected at that moment.
            LoggerImpl.w("[HiveIAP] restore product list is empty. try internal getProductInfo().")

            markets[selectedMarket].getProductInfo(object : IAPV4ProductInfoListener {
                override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4Product>?, balance: Int) {
                    // Restore once the product list has been loaded
                    if (result.isSuccess()) {
                        markets[selectedMarket].restore(listener)
                    } else {
                        onRestoreFinish(result, null, listener)
                    }
                }
            })
        } else {
            markets[selectedMarket].restore(listener)
        }
    }

    /**
     * Mirrors restore, but gates on the subscription product list and calls the adapter's
     * subscription restore.
     */
    @Synchronized
    override fun restoreSubscription(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] restoreSubscription")

        val checkParams = checkParams("restoreSubscription", listener)
        if (checkParams.isFailure()) {
            onRestoreFinish(checkParams, null, listener)

            return
        }

        if (selectedMarket == 0) {
            val message = "[HiveIAP] restore need initialize, getProductInfo or showPayment API"
            LoggerImpl.w("[HiveIAP] restoreSubscription no selected market")
            onRestoreFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect, message), null, listener)

            return
        } else if (!markets[selectedMarket].isGetSubscriptionProductList) {
            LoggerImpl.w("[HiveIAP] restoreSubscription product list is empty. try internal getProductInfo().")

            markets[selectedMarket].getSubscriptionProductInfo(object : IAPV4ProductInfoListener {
                override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4Product>?, balance: Int) {
                    // Restore once the subscription product list has been loaded
                    if (result.isSuccess()) {
                        markets[selectedMarket].restoreSubscription(listener)
                    } else {
                        onRestoreFinish(result, null, listener)
                    }
                }
            })
        } else {
            markets[selectedMarket].restoreSubscription(listener)
        }
    }

    /**
     * Runs restore with a void-flagged wrapper, so onRestoreFinish sends no purchase log for the
     * restored receipts.
     */
    @Synchronized
    fun voidRestore(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] voidRestore")

        restore(VoidRestoreListener(listener).apply { isVoid = true })
    }

    /**
     * Unlike purchase, the early failures here call the listener directly on the current thread
     * rather than posting to the main thread.
     */
    @Synchronized
    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] transactionFinish marketPid: $marketPid")

        val checkParams = checkParams("transactionFinish", listener)
        if (checkParams.isFailure()) {
            listener.onIAPV4TransactionFinish(checkParams, marketPid)

            return
        }

        // A blank pid is rejected before the market check; the blank pid is still passed back to
        // the listener.
        if (marketPid.isBlank()) {
            val message = "[HiveIAP] transactionFinish need marketPid"
            LoggerImpl.e("[HiveIAP] transactionFinish marketPid is empty")
            listener.onIAPV4TransactionFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4FinishMarketPidEmpty, message), marketPid)

            return
        }

        if (selectedMarket == 0) {
            val message = "[HiveIAP] transactionFinish need initialize, productInfo or showPayment API"
            LoggerImpl.w("[HiveIAP] transactionFinish no selected market")
            listener.onIAPV4TransactionFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect, message), marketPid)

            return
        } else {
            // The adapter completes the transaction and is expected to report through
            // onTransactionFinish.
            markets[selectedMarket].transactionFinish(marketPid, listener)

            return
        }
    }

    /**
     * The void wrapper makes onTransactionFinish skip the post-purchase log for this call.
     */
    @Synchronized
    fun voidTransactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] voidTransactionFinish marketPid: $marketPid")

        transactionFinish(marketPid, VoidTransactionFinishListener(listener).apply { isVoid = true })
    }

    /**
     * Reports one result per pid when the parameter check fails. An empty pid list instead gets a
     * single INVALID_PARAM entry paired with the empty list.
     */
    @Synchronized
    override fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4TransactionMultiFinishListener) {
        LoggerImpl.d("[HiveIAP] transactionMultiFinish")

        val checkParams = checkParams("transactionMultiFinish", listener)
        if (checkParams.isFailure()) {
            val resultAPIList = ArrayList<ResultAPI>()
            // The same failure object is repeated so that the result list has the same length as
            // marketPidList.
            marketPidList.forEach { _ ->
                resultAPIList.add(checkParams)
            }

            listener.onIAPV4TransactionMultiFinish(resultAPIList, marketPidList)

            return
        }

        if (marketPidList.isEmpty()) {
            val message = "[HiveIAP] transactionMultiFinish need marketPid"
            LoggerImpl.e("[HiveIAP] transactionMultiFinish marketPid is empty")
            val resultAPIList = ArrayList<ResultAPI>().apply { add(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4FinishMarketPidEmpty, message)) }
            listener.onIAPV4TransactionMultiFinish(resultAPIList, marketPidList)

            return
        }

        if (selectedMarket == 0) {
            val message = "[HiveIAP] transactionMultiFinish need initialize, productInfo or showPayment API"
            LoggerImpl.w("[HiveIAP] transactionMultiFinish no selected market")
            val resultAPIList = ArrayList<ResultAPI>().apply { add(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect, message)) }
            listener.onIAPV4TransactionMultiFinish(resultAPIList, marketPidList)

            return
        } else {
            // The adapter call runs through Android.executeAsync with the value 30000. The
            // trailing block builds one TIMEOUT result per pid and reports them to the same
            // listener.
            Android.executeAsync(Callable { markets[selectedMarket].transactionMultiFinish(marketPidList, listener) },
                30000) {
                    val resultAPIList = ArrayList<ResultAPI>()
                    marketPidList.forEach { _ ->
                        resultAPIList.add(ResultAPI(ResultAPI.TIMEOUT, ResultAPI.Code.IAPV4ResponseError))
                    }

                    listener.onIAPV4TransactionMultiFinish(resultAPIList, marketPidList)
                }
        }
    }

    /**
     * Branch order matters: not connected fails; an already selected market with no URL is
     * returned at once as a one-item list; no URL and no selection is an error; an open page is
     * refused; otherwise the selection page is opened.
     */
    override fun showMarketSelection(listener: IAPV4MarketInfoListener) {
        LoggerImpl.d("[HiveIAP] showMarketSelection")

        // Read once into a local, so the null and blank checks and the dialog all use the same
        // value.
        val url = marketSelectUrl

        if (!isInitialized()) {
            val message = "[HiveIAP] showMarketSelection need initialize"
            LoggerImpl.e(message)
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect, message), null)

            return
        } else if (selectedMarket != 0 && (url == null || url.isBlank())) {
            LoggerImpl.i("[HiveIAP] showMarketSelection auto selected: ${selectedMarket}")
            val marketList = ArrayList<IAPV4Type>()
            marketList.add(IAPV4Type.findValue(selectedMarket))

            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success"), marketList)

            return
        } else if (url == null || url.isBlank()) {
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4EmptyMarketURL, "Market selection URL is empty or null"), null)

            return
        } else if (isShowPayment) {
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressMarketSelect, "ShowPayment is already in progress"), null)

            return
        }

        // Set before posting to the UI thread, so a call arriving in between already sees the
        // dialog as in progress.
        isShowPayment = true

        val gameLanguage = Configuration.gameLanguage
        val androidLanguage = Android.getLanguage()

        // Page parameters carry the game language and the device language; a missing device
        // language is sent as an empty string.
        val jsonData = JSONObject()

        try {
            put(jsonData, HiveKeys.KEY_game_language, gameLanguage.ifBlank { "" })
            put(jsonData, HiveKeys.KEY_language, if (androidLanguage.isNullOrBlank()) "" else androidLanguage)
        } catch (e: JSONException) {
            // A JSON failure is only logged, and the page still opens with whatever parameters
            // were added.
            LoggerImpl.w("[HiveIAP] showPayment create param failed, json exception. : $e")
        }

        val params = jsonData.toString()

        val mainThreadHandler = Handler(Looper.getMainLooper())
        mainThreadHandler.post {
            // Opens a transparent host activity; the page dialog is created in its onCreate and
            // tied to that activity's lifetime.
            HiveUiActivity.launch(HiveActivity.getRecentActivity(), Intent().apply { putExtra("hive_ui_clear_background", true) }, object : OnActivityLifecycle() {
                // Assigned in onCreate and read in onDestroy; it relies on onCreate having run
                // first.
                lateinit var dialog: IAPWebViewDialog

                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    super.onCreate(activity, savedInstanceState)

                    dialog = IAPWebViewDialog(
                        activity,
                        IAPWebViewDialog.ACTION_TYPE.ACTION_PAYMENT,
                        url,
                        params,
                        {
                            // Market selection page closed; report the selected market
                            isShowPayment = false
                            // Reports whatever selectedMarket holds when the page closes, as a
                            // one-item success list.
                            mainThreadHandler.post {
                                val marketList = ArrayList<IAPV4Type>()
                                marketList.add(IAPV4Type.findValue(selectedMarket))
                                listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success"), marketList)
                            }
                        }
                    ).apply { show() }
                }

                override fun onDestroy(activity: Activity) {
                    // Dismisses the dialog only when the host activity is torn down without
                    // finishing through the normal path.
                    if (!isCalledFinish()) {
                        dialog.dismiss()
                    }

                    super.onDestroy(activity)
                }
            })
        }
    }

    /**
     * Routes a balance query to the selected adapter; failures report a balance of 0.
     */
    override fun getBalanceInfo(listener: IAPV4BalanceInfoListener) {
        LoggerImpl.d("[HiveIAP] getBalanceInfo")

        val checkParams = checkParams("balance", listener)
        if (checkParams.isFailure()) {
            listener.onIAPV4Balance(checkParams, 0)

            return
        }

        if (selectedMarket == 0) {
            val message = "[HiveIAP] getBalanceInfo need initialize, getProductInfo or showPayment API"
            LoggerImpl.w("[HiveIAP] balance no selected market")
            listener.onIAPV4Balance(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect, message), 0)

            return
        } else {
            markets[selectedMarket].getBalanceInfo(listener)

            return
        }
    }

    /**
     * Routes to the selected adapter's charge screen, using the same checks and 0-balance failures
     * as getBalanceInfo.
     */
    override fun showCharge(listener: IAPV4BalanceInfoListener) {
        LoggerImpl.d("[HiveIAP] showCharge")

        val checkParams = checkParams("showCharge", listener)
        if (checkParams.isFailure()) {
            listener.onIAPV4Balance(checkParams, 0)

            return
        }

        if (selectedMarket == 0) {
            val message = "[HiveIAP] showCharge need initialize, getProductInfo or showPayment API"
            LoggerImpl.w("[HiveIAP] showCharge no selected market")
            listener.onIAPV4Balance(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect, message), 0)

            return
        } else {
            markets[selectedMarket].showCharge(listener)

            return
        }
    }

    /**
     * Hands out the pending promoted purchase pid at most once. A blank or missing pid gets
     * RESTORE_NOT_OWNED with IAPV4PromoteMarketPidEmpty.
     */
    fun checkPromotePurchase(listener: IAPV4CheckPromotePurchaseListener) {
        LoggerImpl.d("[HiveIAP] checkPromotePurchase")

        val checkParams = checkParams("checkPromotePurchase", listener)
        if (checkParams.isFailure()) {
            listener.onIAPV4CheckPromotePurchase(checkParams, null)

            return
        }

        if (selectedMarket == 0) {
            val message = "[HiveIAP] purchase need initialize, getProductInfo or showPayment API"
            LoggerImpl.w("[HiveIAP] purchase no selected market")
            listener.onIAPV4CheckPromotePurchase(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect, message), null)

            return
        } else {
            // Copied into a local so that the null check smart-casts and the listener gets a
            // stable value.
            val pid = promotePurchaseMarketPid
            if (pid.isNullOrBlank()) {
                val message = "[HIVEIAP] Promote purchase MarketPid is empty or null"
                listener.onIAPV4CheckPromotePurchase(ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4PromoteMarketPidEmpty, message), null)

                return
            } else {
                listener.onIAPV4CheckPromotePurchase(ResultAPI(), pid)

                // Cleared after delivery, so the next call reports the empty result until a new
                // pid is set.
                promotePurchaseMarketPid = null

                return
            }
        }
    }

    /**
     * Stores the pid for the next checkPromotePurchase and replaces any value not yet delivered.
     */
    fun setPromotePurchaseMarketPid(marketPID: String) {
        LoggerImpl.w("[HiveIAP] SetPromotePurchaseMarketpid : $marketPID")

        promotePurchaseMarketPid = marketPID
    }

    /**
     * Builds an analytics revenue record from a receipt, or null when no market is selected.
     * Example: price 2.5 in USD gives amountMicros 2500000, and in an English locale price "2.5"
     * and formattedString "USD 2.5".
     */
    internal fun createAnalyticsRevenue(iapv4Receipt: IAPV4Receipt): AnalyticsRevenue? {
        if (selectedMarket == 0) {
            LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog no selected market")

            return null
        }

        return AnalyticsRevenue().apply {
            // Multiplying by one million and then toLong truncates any fraction left below a micro
            // unit.
            amountMicros = (iapv4Receipt.product.price * 1000000).toLong()
            currency = iapv4Receipt.product.currency
            description = iapv4Receipt.product.description
            // NumberFormat.getInstance uses the default locale, so separators and grouping follow
            // the device settings.
            price = NumberFormat.getInstance().format(iapv4Receipt.product.price)
            formattedString = String.format("%s %s", this.currency, this.price)
            itemCount = 1
            pid = iapv4Receipt.product.marketPid
            title = iapv4Receipt.product.title
            refId = iapv4Receipt.uniqueId
        }
    }

    /**
     * Sends one server log per receipt, each with its own request time. isRestore only matters for
     * REQUEST_PURCHASE, where request_type is 2 for a restore and 1 for a purchase; other APIs
     * omit the field.
     */
    private fun sendPurchaseLog(isRestore: Boolean, api: IAPV4Network.REQUEST_NETWORK_API, vararg iapv4Receipt: IAPV4Receipt) {
        LoggerImpl.d("[HiveIAP] sendPurchaseLog")

        iapv4Receipt.forEach { item ->
            val jsonData = JSONObject()

            put(jsonData, HiveKeys.KEY_hiveiap_receipt, item.hiveiapReceipt)
            put(jsonData, HiveKeys.KEY_price, item.product.price)
            // The original price is added only when the product has a display original price.
            if (item.product.displayOriginalPrice.isNotEmpty()) {
                put(jsonData, HiveKeys.KEY_original_price, item.product.originalPrice)
            }
            put(jsonData, HiveKeys.KEY_currency, item.product.currency)
            if (IAPV4Network.REQUEST_NETWORK_API.REQUEST_PURCHASE == api) {
                put(jsonData, HiveKeys.KEY_request_type, if (isRestore) 2 else 1)
            }
            put(jsonData, HiveKeys.KEY_receipt_level, item.receiptLevel)
            put(jsonData, HiveKeys.KEY_request_time_ms, System.currentTimeMillis())
            // Uses the account vid, or uid when vid is null.
            put(jsonData, HiveKeys.KEY_purchase_vid, HiveLifecycle.getAccount().vid ?: HiveLifecycle.getAccount().uid)
            put(jsonData, HiveKeys.KEY_user_id_hash, item.account.accountUuid)

            // Extra entries from the receipt's purchaseLog are added last through putCheck, with
            // null values sent as an empty string.
            item.purchaseLog.keys().forEach {
                putCheck(jsonData, it, item.purchaseLog[it] ?: "")
            }

            IAPV4Network.purchase(api, jsonData, item)
        }
    }

    /**
     * Common exit for every purchase path. On a successful purchase with a receipt, and a listener
     * not flagged void, it sends the purchase log; the listener is then always posted to the main
     * thread, and a null listener is skipped.
     */
    fun onPurchaseFinish(result: ResultAPI, iapv4Receipt: IAPV4Receipt?, listener: IAPV4PurchaseListener?) {
        LoggerImpl.dL("[HiveIAP] onPurchaseFinish \nResultAPI: $result\nIAPV4Receipt: $iapv4Receipt")
        LoggerImpl.dR("[HiveIAP] onPurchaseFinish \nResultAPI: $result\nIAPV4Receipt: ")

        // The log is sent before the listener is posted, so it is never delayed by the caller's
        // code.
        if (result.isSuccess() && iapv4Receipt != null && listener !is VoidPurchaseListener) {
            sendPurchaseLog(false, IAPV4Network.REQUEST_NETWORK_API.REQUEST_PURCHASE, iapv4Receipt)
        }

        Handler(Looper.getMainLooper()).post {
            listener?.onIAPV4Purchase(result, iapv4Receipt)

            return@post
        }
    }

    /**
     * Same flow as onPurchaseFinish for restores: every restored receipt is logged as request_type
     * 2 unless the listener is the void wrapper.
     */
    fun onRestoreFinish(result: ResultAPI, iapv4ReceiptList: ArrayList<IAPV4Receipt>?, listener: IAPV4RestoreListener?) {
        LoggerImpl.d("[HiveIAP] onRestoreFinish: $result")

        if (result.isSuccess() && iapv4ReceiptList != null && listener !is VoidRestoreListener) {
            sendPurchaseLog(true, IAPV4Network.REQUEST_NETWORK_API.REQUEST_PURCHASE, *iapv4ReceiptList.toTypedArray())
        }

        Handler(Looper.getMainLooper()).post {
            listener?.onIAPV4Restore(result, iapv4ReceiptList)

            return@post
        }
    }

    /**
     * Completed transactions are logged through REQUEST_POST_PURCHASE rather than
     * REQUEST_PURCHASE, so no request_type is sent.
     */
    fun onTransactionFinish(result: ResultAPI, marketPid: String, iapv4Receipt: IAPV4Receipt?, listener: IAPV4TransactionFinishListener?) {
        LoggerImpl.d("[HiveIAP] onTransactionFinish : $result\nmarketPid : $marketPid\niapv4Receipt : $iapv4Receipt")

        if (result.isSuccess() && iapv4Receipt != null && listener !is VoidTransactionFinishListener) {
            sendPurchaseLog(false, IAPV4Network.REQUEST_NETWORK_API.REQUEST_POST_PURCHASE, iapv4Receipt)
        }

        Handler(Looper.getMainLooper()).post {
            listener?.onIAPV4TransactionFinish(result, marketPid)

            return@post
        }
    }

    /**
     * Walks the three lists in parallel by resultList's indices and logs each successful finished
     * receipt. The void wrapper is not checked here.
     */
    fun onTransactionMultiFinish(resultList: ArrayList<ResultAPI>, marketPidList: ArrayList<String>, iapv4ReceiptList: ArrayList<IAPV4Receipt>, listener: IAPV4TransactionMultiFinishListener?) {
        LoggerImpl.d("[HiveIAP] onTransactionMultiFinish")
        val listSize = resultList.size
        if ( listSize > 0 ) {
            // Example: three results with only two receipts: entries 0 and 1 are logged, entry 2
            // throws on the index, is caught and logged, and the listener is still notified with
            // the full lists.
            for ( i in 0 until listSize ) {
                try {
                    val result = resultList[i]
                    val marketPid = marketPidList[i]
                    val iapv4Receipt = iapv4ReceiptList[i]
                    LoggerImpl.dL("\n[HiveIAP] onTransactionMultiFinish [$i] :"
                            + " \nresult : $result\nmarketPid : $marketPid\niapv4Receipt : $iapv4Receipt")
                    LoggerImpl.dR("\n[HiveIAP] onTransactionMultiFinish [$i] :"
                            + " \nresult : $result\nmarketPid : $marketPid\niapv4Receipt : ")

                    if (result.isSuccess() && iapv4Receipt != null) {
                        sendPurchaseLog(false, IAPV4Network.REQUEST_NETWORK_API.REQUEST_POST_PURCHASE, iapv4Receipt)
                    }
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] onTransactionMultiFinish exception : $e")

                    e.printStackTrace()
                }
            }
        }

        // The caller always gets resultList and marketPidList unchanged, even if some log steps
        // failed.
        Handler(Looper.getMainLooper()).post {
            listener?.onIAPV4TransactionMultiFinish(resultList, marketPidList)

            return@post
        }
    }

    /**
     * On every activity start after a successful connect, the log sender is asked to run its
     * pending work.
     */
    fun onStart(activity: Activity) {
        if (isInitialized()) {
            IAPV4LogSender.doWork()
        }
    }

    /**
     * Resume is passed to every entry in markets only after a connect. A shared adapter, such as
     * Huawei under two keys or NotSupportMarket under many, gets the call once per key.
     */
    override fun onResume(activity: Activity) {
        super.onResume(activity)

        isPause = false

        if (isInitialized()) {
            LoggerImpl.d("[HiveIAP] resume")

            val marketsSize = markets.size()
            if (marketsSize > 0) {
                for (i in 0 until marketsSize) {
                    markets.valueAt(i)?.onResume(activity)
                }
            }
        }
    }

    /**
     * Adapters are paused before the base class; resume runs the base class first, so the two
     * sequences mirror each other.
     */
    override fun onPause(activity: Activity) {
        isPause = true

        if (isInitialized()) {
            LoggerImpl.d("[HiveIAP] pause")

            val marketsSize = markets.size()
            if (marketsSize > 0) {
                for (i in 0 until marketsSize) {
                    markets.valueAt(i)?.onPause(activity)
                }
            }
        }

        super.onPause(activity)
    }

    /**
     * Unlike resume and pause, destroy reaches every adapter whether or not a connect happened.
     */
    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] destroy")

        val marketsSize = markets.size()
        if (marketsSize > 0) {
            for (i in 0 until marketsSize) {
                markets.valueAt(i)?.onDestroy(activity)
            }
        }

        // Clearing the selection and the initialized flag forces a new marketConnect before any
        // routed API works again.
        selectedMarket = 0
        setInitialized(false)

        super.onDestroy(activity)
    }

    /**
     * Each stored adapter sees every activity result; the request code tells an adapter whether
     * the result is its own.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        LoggerImpl.d("[HiveIAP] onActivityResult")

        val marketsSize = markets.size()
        if (marketsSize > 0) {
            for (i in 0 until marketsSize) {
                markets.valueAt(i)?.onActivityResult(activity, requestCode, resultCode, data)
            }
        }

        super.onActivityResult(activity, requestCode, resultCode, data)
    }

    /**
     * Returns the account's accountUuid unchanged and logs it.
     */
    internal fun getObfuscatedAccountId(account: HiveAccount): String? {
        return account.accountUuid.apply {
            LoggerImpl.d("[HiveIAP] getObfuscatedAccountId: $this")
        }
    }

    /**
     * Shared precondition check for the public APIs; it returns a failure ResultAPI or a SUCCESS
     * result. Order: SDK setup, then connect state, then sign-in, then the selected adapter's own
     * initialization.
     */
    private fun checkParams(apiName: String, listener: Any?): ResultAPI {
        LoggerImpl.i("[HiveIAP] checkParams: $apiName")

        if (!HiveLifecycle.isSdkSetup()) {
            val message = "[HiveIAP] $apiName need auth initialize"
            LoggerImpl.e(message)

            return ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.IAPV4NotInitialize, message)
        }

        if (!isInitialized()) {
            val message = "[HiveIAP] $apiName need market initialize"
            LoggerImpl.e(message)

            return ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect, message)
        }

        // A signed-in account needs a non-blank vid or uid; having either one is enough.
        with(HiveLifecycle.getAccount()) {
            if (vid.isNullOrBlank() && uid.isNullOrBlank()) {
                val message = "[HiveIAP] $apiName need login"
                Logger.e(message)

                return ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.IAPV4NeedSignIn, message)
            }
        }

        // Checked only when a market is selected; with selectedMarket 0 this passes, and each
        // caller does its own selectedMarket check.
        if (selectedMarket != 0) {
            val market: BaseMarketAPI? = markets[selectedMarket]
            if (market == null || !market.isInitialized()) {
                val message = "[HiveIAP] $apiName need market initialize"
                LoggerImpl.e(message)

                return ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect, message)
            }
        }

        return ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] success")
    }

    /**
     * Server market entry, parsed at construction. Parsing throws JSONException for blank input, a
     * missing market_id, or a missing pid or subscription pid array.
     */
    class IAPV4Market(jsonMarketInfo: String) {
        /**
         * Keeps the raw JSON for toJson and toString; it is assigned before the blank check, so it
         * holds the input even when parsing fails.
         */
        var originalJson: String = ""
        var iapType: IAPV4Type
        var marketAppId: String

        /**
         * Not read from the server JSON here, so it stays empty unless set elsewhere.
         */
        var licenseKey: String = ""

        var marketPidList: ArrayList<String> = ArrayList()

        var marketSubscriptionPidList: ArrayList<String> = ArrayList()

        /**
         * Read from receipt_level with a default of 0. marketConnect uses level 4 to choose the
         * OneStoreApi4 adapter.
         */
        var receiptLevel: Int = 0

        /**
         * Copies a JSON array of strings into a presized list; a null array throws, so a missing
         * key is treated as invalid rather than as an empty list.
         */
        internal fun createMarketPidList(array: JSONArray?): ArrayList<String> {
            if (array == null) throw JSONException("Invalid market pid list")

            return ArrayList<String>(array.length()).apply {
                repeat(array.length()) {
                    this.add(array.getString(it))
                }
            }
        }

        /**
         * Any JSONException is swallowed, so a partly filled object is returned instead of an
         * error.
         */
        fun toJson(): JSONObject {
            return JSONObject().apply {
                try {
                    put("marketId", iapType)
                    put("marketAppId", marketAppId)
                    put("marketPidList", marketPidList)
                    put("marketSubscriptionPidList", marketSubscriptionPidList)
                    put("originalJson", originalJson)
                    put("licenseKey", licenseKey)
                    put("receiptLevel", receiptLevel)
                } catch (ignored: JSONException) {
                }
            }
        }

        /**
         * Used when marketConnect logs each market.
         */
        override fun toString(): String {
            return StringBuffer().append("IAPMarket ").append(toJson().toString()).append("\n").toString()
        }

        init {
            originalJson = jsonMarketInfo
            // Blank input is rejected before JSONObject parsing.
            if (jsonMarketInfo.isBlank()) throw JSONException("jsonMarketInfo is null")

            with(JSONObject(originalJson)) {
                // getInt throws when market_id is missing or not a number, while the app id and
                // receipt level have defaults.
                iapType = IAPV4Type.findValue(getInt("market_id"))
                marketAppId = optString("market_app_id")

                receiptLevel = optInt("receipt_level", 0)
                // optJSONArray gives null for a missing key, which createMarketPidList turns into
                // a JSONException.
                marketPidList = createMarketPidList(optJSONArray("market_pid_list"))
                marketSubscriptionPidList = createMarketPidList(optJSONArray("market_subs_pid_list"))
            }
        }
    }

    /**
     * Pending purchase transactions, kept in memory and mirrored to the
     * "iapv4.purchase_transaction_info" property. An entry for a market and pid makes purchase and
     * purchaseSubscriptionUpdate return NEED_RESTORE.
     */
    class TransactionInfo : DataModel() {
        /**
         * Identity is the market id plus pid only, so indexOf, contains and remove match entries
         * on that pair whatever the other fields hold.
         */
        class Transaction(
            var marketId: Int,
            var marketPid: String
        ) : DataModel(), Serializable {
            var serverId: String? = null
            var additionalInfo: String? = null
            var purchaseVid: String? = null
            var receipt: String? = null
            var signature: String? = null

            /**
             * Two transactions for the same market and pid count as equal even when their receipts
             * differ.
             */
            override fun equals(other: Any?): Boolean {
                return (other is Transaction && marketId == other.marketId && marketPid == other.marketPid)
            }

            override fun toString(): String {
                return "\n" +
                        "marketId : $marketId\n" +
                        "marketPid : $marketPid\n" +
                        "serverId : $serverId\n" +
                        "additionalInfo : $additionalInfo\n" +
                        "purchaseVid : $purchaseVid\n" +
                        "\n" +
                        "receipt : $receipt\n" +
                        "signature : $signature\n"
            }

            companion object {
                /**
                 * Fixed so that Java serialization of Transaction objects keeps a stable class
                 * version while this value stays the same.
                 */
                private const val serialVersionUID: Long = 324897349
            }
        }

        companion object {
            /**
             * Loaded from the property when the companion is first used; load also writes the
             * field itself.
             */
            private var transactions: ArrayList<Transaction> = load()

            /**
             * Each accessor reloads from storage when the in-memory list is empty, so an empty
             * list always triggers a fresh read.
             */
            fun get(): ArrayList<Transaction> {
                if (transactions.isEmpty()) load()

                return transactions
            }

            /**
             * Builds a key-only Transaction for the lookup and returns the stored instance, which
             * carries the receipt and the other fields.
             */
            fun get(marketId: Int, marketPid: String): Transaction? {
                val target = Transaction(marketId, marketPid)
                if (transactions.isEmpty()) load()

                val index = transactions.indexOf(target)

                return if (index < 0) null else transactions[index]
            }

            /**
             * Appends without checking for duplicates and then saves the whole list.
             */
            fun add(transaction: Transaction) {
                if (transactions.isEmpty()) load()

                transactions.add(transaction)

                save()

                return
            }

            /**
             * Used by purchase to detect an unfinished transaction for the selected market and
             * pid.
             */
            fun isContains(marketId: Int, marketPid: String): Boolean {
                val target = Transaction(marketId, marketPid)
                if (transactions.isEmpty()) load()

                return transactions.contains(target)
            }

            /**
             * Saves only when an entry was actually removed.
             */
            fun remove(transaction: Transaction) {
                if (transactions.isEmpty()) load()

                if (transactions.remove(transaction)) {
                    save()
                }
            }

            /**
             * Removes by market and pid through the key-only equality; a missing pair changes
             * nothing and writes nothing.
             */
            fun remove(marketId: Int, marketPid: String) {
                val target = Transaction(marketId, marketPid)
                if (transactions.isEmpty()) load()

                if (transactions.remove(target)) {
                    save()
                }
            }

            /**
             * Replaces the list with a new empty one and saves it.
             */
            fun reset() {
                transactions.clear()
                transactions = ArrayList()

                save()
            }

            /**
             * Serializes the whole list and writes the properties file only when the serialized
             * text is non-blank; the text is also returned.
             */
            private fun save(): String? {
                val serialized: String? = Android.serialize(transactions)
                if (!serialized.isNullOrBlank()) {
                    Property.INSTANCE.setValue("iapv4.purchase_transaction_info", serialized)
                    Property.INSTANCE.writeProperties()
                }
                return serialized
            }

            /**
             * Reads and deserializes the stored list; a missing value or a deserialization error
             * yields an empty list, and the error is logged.
             */
            private fun load(): ArrayList<Transaction> {
                val serialized = Property.INSTANCE.getValue("iapv4.purchase_transaction_info")

                transactions = if (serialized.isNullOrBlank()) {
                    ArrayList()
                } else {
                    try {
                        // The cast is unchecked, so the element type is only verified later, when
                        // entries are read.
                        Android.deserialize(serialized) as ArrayList<Transaction>
                    } catch (e: Exception) {
                        LoggerImpl.w("[HiveIAP] Transaction load failed. $e")
                        ArrayList()
                    }
                }

                return transactions
            }
        }
    }
}

/*
 * Provides the public in-app purchase entry points, which log each call, hand it to IAPV4Impl and
 * deliver results later through the listener interfaces declared here. Every forwarding method
 * follows the same order: LoggerImpl.apiCalledLog with the arguments, the IAPV4Impl call, then
 * LoggerImpl.apiReturnLog. The return log is written as soon as the IAPV4Impl call returns, which
 * need not be when the listener fires. IAPV4Type turns numeric market ids into enum constants,
 * IAPV4Product is built from market product JSON, and IAPV4Receipt is the base for receipts that
 * can pack product, account and configuration data into a Base64 JSON string.
 */
package com.galvivo

import android.util.Base64
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.iapv4.lebi.LebiOnWXPay
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONException
import org.json.JSONObject

object IAPV4 {
    /**
     * Resolves to "IAPV4" and is used as the tag for every log line in this object.
     */
    val TAG: String = IAPV4::class.java.simpleName

    /**
     * Each constant pairs the numeric market id used by IAPV4Impl and the bypass payload with a
     * readable name.
     */
    enum class IAPV4Type(val value: Int, val displayName: String) {
        NOT_SELECTED(0, "Not Selected Store"),
        APPLE_APPSTORE(1, "Apple App Store"),
        GOOGLE_PLAYSTORE(2, "Google Play Store"),
        HIVE_LEBI(3, "Hive Lebi"),
        ONESTORE(4, "OneStore"),
        AMAZON_APPSTORE(5, "Amazon App Store"),
        SAMSUNG_GALAXYSTORE(6, "Samsung Galaxy Store"),
        HUAWEI_APPGALLERY(7, "Huawei App Gallery"),
        FUNTAP(8, "Funtap"),
        OPPO_APPMARKET(9, "OPPO App Market"),
        VIVO_APPSTORE(10, "VIVO App Store"),
        TENCENT_APPSTORE(11, "Tencent Myapp"),
        XIAOMI_APPSTORE(12, "Xiaomi App Store"),
        HUAWEI_APPGALLERY_CHINA(13, "Huawei App Gallery China"),
        FACEBOOK_CLOUD_GAME(14, "Facebook Cloud Game");

        /**
         * Gives the id as text, so GOOGLE_PLAYSTORE yields "2".
         */
        val stringValue: String
            get() = value.toString()

        companion object {
            // Any id outside 0 to 14 falls back to NOT_SELECTED, so 15 or -1 both map to
            // NOT_SELECTED rather than throwing.
            fun findValue(marketId: Int): IAPV4Type = when (marketId) {
                0 -> NOT_SELECTED
                1 -> APPLE_APPSTORE
                2 -> GOOGLE_PLAYSTORE
                3 -> HIVE_LEBI
                4 -> ONESTORE
                5 -> AMAZON_APPSTORE
                6 -> SAMSUNG_GALAXYSTORE
                7 -> HUAWEI_APPGALLERY
                8 -> FUNTAP
                9 -> OPPO_APPMARKET
                10 -> VIVO_APPSTORE
                11 -> TENCENT_APPSTORE
                12 -> XIAOMI_APPSTORE
                13 -> HUAWEI_APPGALLERY_CHINA
                14 -> FACEBOOK_CLOUD_GAME
                else -> NOT_SELECTED
            }
        }
    }

    /**
     * Holds one product's market data and is filled either from a JSON string or field by field.
     * The input JSON uses snake_case keys, while toJSON writes camelCase keys.
     */
    class IAPV4Product : DataModel {
        var productType: String = ""                  //In-App Type
        var marketPid: String = ""              //Market PID
        var currency: String = ""               //Currency에서 받은 code(KRW/USD,..)
        var price: Double = 0.0
        var displayPrice = ""     //Price String
        var title: String = ""                  //상품 Title
        var description: String = ""            //상품 Description
        var originalJson: String = ""           //Market SDK에서 받은 원본 Json
        var displayOriginalPrice = ""
        var originalPrice: Double = 0.0
        var iconURL: String = ""
        var coinsReward: Int = 0

        constructor()

        /**
         * Parses one product's JSON and requires two things, non-blank input and a non-blank
         * display_price. Other keys are optional: missing strings become "", missing prices 0.0
         * and a missing coins_reward 0. Malformed JSON makes the JSONObject constructor throw
         * JSONException as well.
         */
        @Throws(JSONException::class)
        constructor(jsonProductInfo: String) {
            if (jsonProductInfo.isBlank()) {
                throw JSONException("jsonProductInfo is null")
            }
            // Keeps the raw input text unchanged so it can be passed back out through toJSON.
            originalJson = jsonProductInfo
            val orignalJson = JSONObject(originalJson)
            productType = orignalJson.optString("product_type")
            marketPid = orignalJson.optString("market_pid")
            currency = orignalJson.optString("currency")
            price = orignalJson.optDouble("price", 0.0)
            displayPrice = orignalJson.optString("display_price")
            // A product with no display text for its price is rejected outright. The failure
            // message names the market_pid so the product can be identified.
            if (displayPrice.isBlank()) {
                throw JSONException("jsonProductInfo ($marketPid) display_price is empty.")
            }
            title = orignalJson.optString("title")
            description = orignalJson.optString("description")
            displayOriginalPrice = orignalJson.optString("display_original_price")
            originalPrice = orignalJson.optDouble("original_price", 0.0)
            // The input key is "iconUrl" but toJSON writes "iconURL", so the two key sets do not
            // match exactly.
            iconURL = orignalJson.optString("iconUrl")
            coinsReward = orignalJson.optInt("coins_reward")
        }

        /**
         * Sets only the eight given fields. displayOriginalPrice, originalPrice, iconURL and
         * coinsReward keep their defaults ("", 0.0, "" and 0).
         */
        constructor(
            productType: String,
            marketPid: String,
            currency: String,
            price: Double,
            displayPrice: String,
            title: String,
            description: String,
            originalJson: String
        ) {
            this.productType = productType
            this.marketPid = marketPid
            this.currency = currency
            this.price = price
            this.displayPrice = displayPrice
            this.title = title
            this.description = description
            this.originalJson = originalJson
        }

        override fun toString(): String {
            return "[IAPV4Product]" +
                    "\n    productType: $productType" +
                    "\n    marketPid: $marketPid" +
                    "\n    currency: $currency" +
                    "\n    price: $price" +
                    "\n    displayPrice: $displayPrice" +
                    "\n    title: $title" +
                    "\n    description: $description" +
                    "\n    display_original_price: $displayOriginalPrice" +
                    "\n    original_price: $originalPrice" +
                    "\n    iconURL: $iconURL" +
                    "\n    coinsReward: $coinsReward" +
                    "\n"
        }

        /**
         * Output keys differ from the parsing constructor's input keys, for example "marketPid"
         * versus "market_pid" and "productDescription" versus "description". This output cannot be
         * fed back into the string constructor.
         */
        override fun toJSON(): JSONObject {
            val jsonObject = JSONObject()
            jsonObject.put("productType", productType)
            jsonObject.put("marketPid", marketPid)
            jsonObject.put("currency", currency)
            // JSONObject.put rejects NaN doubles, so a NaN price leaves the "price" key out
            // instead of throwing.
            if (!price.isNaN()) {
                jsonObject.put("price", price)
            }
            jsonObject.put("displayPrice", displayPrice)
            jsonObject.put("title", title)
            jsonObject.put("productDescription", description)
            jsonObject.put("originalJson", originalJson)
            jsonObject.put("displayOriginalPrice", displayOriginalPrice)
            if (!originalPrice.isNaN()) {
                jsonObject.put("originalPrice", originalPrice)
            }
            jsonObject.put("iconURL", iconURL)
            jsonObject.put("coinsReward", coinsReward)
            return jsonObject
        }
    }

    /**
     * The market type, the product and receiptLevel are fixed at construction. The account default
     * is read from HiveLifecycle.getAccount() each time a receipt is created without one.
     * Subclasses supply the receipt text, the purchase log, the unique id and bypassInfo.
     */
    abstract class IAPV4Receipt(
        val type: IAPV4Type,
        val product: IAPV4Product,
        val receiptLevel: Int,
        val account: HiveLifecycle.HiveAccount = HiveLifecycle.getAccount()
    ) : DataModel() {

        /**
         * Still printed by toString and written by toJSON.
         */
        @Deprecated("v4.15.2")
        var additionalInfo: String? = null

        abstract val hiveiapReceipt: String

        abstract val purchaseLog: JSONObject

        abstract val uniqueId: String

        /**
         * Collects market, app, device, account, configuration and product values into one JSON
         * object and returns it Base64-encoded on a single line (NO_WRAP). It reads the abstract
         * hiveiapReceipt, so a subclass should call it only once that value can be produced.
         */
        protected fun setBypassInfo(): String {
            val bypass = runCatching {
                JSONObject().apply {
                    put(HiveKeys.KEY_market_id, type.value)
                    put(HiveKeys.KEY_appid, Configuration.appId)
                    put(HiveKeys.KEY_appversion, Android.appVersion)
                    put(HiveKeys.KEY_did, account.did)
                    put(HiveKeys.KEY_hive_country, Configuration.hiveCountry)
                    put(HiveKeys.KEY_country, Android.country)
                    put(HiveKeys.KEY_language, Android.language)
                    put(HiveKeys.KEY_game_language, Configuration.gameLanguage)
                    put(HiveKeys.KEY_vid, account.vid)
                    put(HiveKeys.KEY_vid_type, account.vidType)
                    put(HiveKeys.KEY_uid, account.uid)
                    put(HiveKeys.KEY_server_id, Configuration.serverId)
                    put(HiveKeys.KEY_device_model, Android.deviceModel)
                    put(HiveKeys.KEY_os_version, Android.getOSVersion())
                    put(HiveKeys.KEY_os_api_level, Android.getOSVersionCode())
                    put(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
                    put(HiveKeys.KEY_price, product.price)
                    put(HiveKeys.KEY_original_price, product.originalPrice)
                    put(HiveKeys.KEY_currency, product.currency)
                    put(HiveKeys.KEY_market_pid, product.marketPid)
                    put(HiveKeys.KEY_hiveiap_receipt, hiveiapReceipt)
                    put(HiveKeys.KEY_receipt_level, receiptLevel)
                    put(HiveKeys.KEY_hive_timezone, Configuration.timezone)
                    put(HiveKeys.KEY_analytics_id, Configuration.analyticsId)
                }
            }

            // If building the object throws, runCatching swallows the error and the result is the
            // Base64 of an empty object "{}" rather than an exception.
            val jsonValue = bypass.getOrElse { JSONObject() }.toString()
            return Base64.encodeToString(jsonValue.toByteArray(), Base64.NO_WRAP)
        }

        abstract val bypassInfo: String

        /**
         * Embeds the product's own multi-line toString. bypassInfo and purchaseLog are not
         * included.
         */
        override fun toString(): String {
            return "[IAPV4Receipt $type]" +
                    "\n    type: $type" +
                    "\n    product: $product" +
                    "\n    (Deprecated)additionalInfo: $additionalInfo" +
                    "\n    hiveiapReceipt: $hiveiapReceipt"
        }

        /**
         * Any exception from the abstract getters or from put is printed and swallowed. The caller
         * then gets an object holding only the keys written before the failure.
         */
        override fun toJSON(): JSONObject {
            val jsonObject = JSONObject()
            try {
                jsonObject.put("type", type.name)
                jsonObject.put("product", product.toJSON())
                // Under org.json, putting a null value removes the key, so a null additionalInfo
                // leaves "additionalInfo" absent.
                jsonObject.put("additionalInfo", additionalInfo)
                jsonObject.put("hiveiapReceipt", hiveiapReceipt)
                jsonObject.put("bypassInfo", bypassInfo)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return jsonObject
        }
    }

    /**
     * The callback interfaces pair a ResultAPI with the call's data. Lists are declared nullable,
     * and the finish callbacks echo back the market PIDs they were called with.
     */
    interface IAPV4MarketInfoListener {
        fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?)
    }

    interface IAPV4ProductInfoListener {
        /**
         * Besides the product list, the callback also carries a balance value.
         */
        fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4Product>?, balance: Int)
    }

    interface IAPV4PurchaseListener {
        fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4Receipt?)
    }

    interface IAPV4RestoreListener {
        fun onIAPV4Restore(result: ResultAPI, iapv4ReceiptList: ArrayList<IAPV4Receipt>?)
    }

    interface IAPV4TransactionFinishListener {
        fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String)
    }

    interface IAPV4TransactionMultiFinishListener {
        fun onIAPV4TransactionMultiFinish(resultList: ArrayList<ResultAPI>, marketPidList: ArrayList<String>)
    }

    interface IAPV4BalanceInfoListener {
        fun onIAPV4Balance(result: ResultAPI, balance: Int)
    }

    interface IAPV4CheckPromotePurchaseListener {
        fun onIAPV4CheckPromotePurchase(result: ResultAPI, marketPid: String?)
    }

    /**
     * Connects to the market through IAPV4Impl. Available markets come back as IAPV4Type values
     * through the listener.
     */
    fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
        IAPV4Impl.marketConnect(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
        IAPV4Impl.getProductInfo(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Use this API to get the product information, including price, to subscribe to.
     *
     * @param listener Listener for the result of the product information query.
     */
    fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
        IAPV4Impl.getSubscriptionProductInfo(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * The PID list may be null and is passed through unchanged. Only the listener is logged, not
     * the requested PIDs.
     */
    fun getMarketProductInfo(marketPidList: ArrayList<String>?, listener: IAPV4ProductInfoListener) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
        IAPV4Impl.getMarketProductInfo(marketPidList, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Logs additionalInfo in full, unlike purchaseSubscriptionUpdate, which logs only its length.
     */
    fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("marketPid = %s, additionalInfo = %s, listener = %s", marketPid, additionalInfo, listener))
        IAPV4Impl.purchase(marketPid, additionalInfo, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * The log shows the length of additionalInfo, or "" when it is null, and leaves out
     * oldMarketPid. All four arguments still reach IAPV4Impl unchanged.
     */
    fun purchaseSubscriptionUpdate(marketPid: String, oldMarketPid: String?, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("marketPid = %s, additionalInfo = %s, listener = %s", marketPid, additionalInfo?.length ?: "", listener))
        IAPV4Impl.purchaseSubscriptionUpdate(marketPid, oldMarketPid, additionalInfo, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Same logging and forwarding shape as purchase, but routed to IAPV4Impl.voidPurchase.
     */
    fun voidPurchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("marketPid = %s, additionalInfo = %s, listener = %s", marketPid, additionalInfo, listener))
        IAPV4Impl.voidPurchase(marketPid, additionalInfo, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Restored receipts arrive as a list through IAPV4RestoreListener.
     */
    fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
        IAPV4Impl.restore(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun restoreSubscription(listener: IAPV4RestoreListener) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
        IAPV4Impl.restoreSubscription(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun voidRestore(listener: IAPV4RestoreListener) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
        IAPV4Impl.voidRestore(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Only the marketPid and listener are passed on. The listener reports the result together with
     * that PID.
     */
    fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("marketPid = %s listener = %s", marketPid, listener))
        IAPV4Impl.transactionFinish(marketPid, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun voidTransactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("marketPid = %s listener = %s", marketPid, listener))
        IAPV4Impl.voidTransactionFinish(marketPid, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Only the listener appears in the log, not the PID list. Results come back as parallel lists
     * of ResultAPI and market PIDs.
     */
    fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4TransactionMultiFinishListener) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
        IAPV4Impl.transactionMultiFinish(marketPidList, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 개별 마켓 선택하기 위한 market 선택창
     * @param listener IAPV4MarketInfoListener
     */
    fun showMarketSelection(listener: IAPV4MarketInfoListener) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
        IAPV4Impl.showMarketSelection(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Balance results arrive as an Int through IAPV4BalanceInfoListener, the same listener type
     * showCharge uses.
     */
    fun getBalanceInfo(listener: IAPV4BalanceInfoListener) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
        IAPV4Impl.getBalanceInfo(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showCharge(listener: IAPV4BalanceInfoListener) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
        IAPV4Impl.showCharge(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * The listener gets a nullable marketPid along with the result.
     */
    fun checkPromotePurchase(listener: IAPV4CheckPromotePurchaseListener) {
        LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
        IAPV4Impl.checkPromotePurchase(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Unlike the other methods, this logs with a "marketPID : " prefix instead of String.format.
     */
    fun setPromotePurchaseMarketPid(marketPID: String) {
        LoggerImpl.apiCalledLog(TAG, "marketPID : $marketPID")
        IAPV4Impl.setPromotePurchaseMarketPid(marketPID)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Converts the Int stored in IAPV4Impl.selectedMarket with findValue, so an unknown stored id
     * is returned as NOT_SELECTED.
     */
    fun getSelectedMarket(): IAPV4Type {
        LoggerImpl.apiCalledLog(TAG, "")
        val ret = IAPV4Type.findValue(IAPV4Impl.selectedMarket)
        LoggerImpl.apiReturnLog(TAG, "getSelectedMarket : $ret")
        return ret
    }

    /**
     * Passes the current account to IAPV4Impl and turns a null answer into an empty string. The
     * value is also written to the return log.
     */
    fun getAccountUuid(): String {
        LoggerImpl.apiCalledLog(TAG, "")
        val accountUuid = IAPV4Impl.getObfuscatedAccountId(HiveLifecycle.getAccount()) ?: ""
        LoggerImpl.apiReturnLog(TAG, "getAccountUuid : $accountUuid")
        return accountUuid
    }

    /**
     * Writes uid straight onto the account returned by HiveLifecycle.getAccount(), with no logging
     * and no call into IAPV4Impl.
     */
    fun setUid(uid: String?) {
        HiveLifecycle.getAccount().uid = uid
    }

    /**
     * Reads the value held in LebiOnWXPay, not a copy stored here.
     */
    fun getWechatAppId(): String {
        return LebiOnWXPay.wechatAppId
    }

    /**
     * A null argument is stored as "", so the getter never sees null from this path.
     */
    fun setWechatAppId(wechatAppId: String?) {
        LebiOnWXPay.wechatAppId = wechatAppId ?: ""
    }

    fun getWechatPaymentKey(): String {
        return LebiOnWXPay.wechatPaymentKey
    }

    /**
     * Like setWechatAppId, a null argument is stored as "" in LebiOnWXPay.
     */
    fun setWechatPaymentKey(wechatPaymentKey: String?) {
        LebiOnWXPay.wechatPaymentKey = wechatPaymentKey ?: ""
    }
}

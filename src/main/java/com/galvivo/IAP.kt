/*
 * Public in-app purchase facade, plus the JSON-backed shop, product and receipt models and the
 * listener interfaces it reports through. Every facade method logs the call, forwards it with its
 * listener to the IAPV2Adapter singleton, and logs the return. When getInstance() yields null, the
 * request is dropped with a warning, so this code never invokes the listener. An IAPShop built
 * from JSON builds its IAPProduct list element by element, and each product re-parses its own JSON
 * text.
 */
package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.DataModel
import com.galvivo.iapv2.IAPV2Adapter
import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object IAP {
    val TAG = IAP::class.java.simpleName

    /**
     * Numeric store codes; getStringValue gives the decimal form, e.g. GOOGLE_PLAYSTORE yields
     * "2".
     */
    enum class IAPType(val value: Int) {
        APPLE_APPSTORE(1),
        GOOGLE_PLAYSTORE(2),
        HIVE_LEBI(3);

        fun getStringValue(): String {
            return value.toString()
        }
    }

    class IAPShop : DataModel {
        /**
         * Raw JSON text the model was parsed from; it stays null for the no-argument constructor.
         */
        var originalJson: String? = null
        var locationCode: String? = null
        var shopId = 0
        var shopType: String? = null
        /**
         * Parsed from the integer "badge" key: any nonzero value such as 2 gives true, and a
         * missing key gives optInt's 0, so false.
         */
        @Deprecated("")
        var badgeExist = false
        @Deprecated("")
        var badgeImageUrl: String? = null
        var productList: List<IAPProduct>? = null

        constructor()
        constructor(
            locationCode: String?, shopId: Int, shopType: String?, badgeExist: Boolean,
            badgeImageUrl: String?, originalJson: String?, productList: List<IAPProduct>?
        ) {
            this.locationCode = locationCode
            this.shopId = shopId
            this.shopType = shopType
            this.badgeExist = badgeExist
            this.badgeImageUrl = badgeImageUrl
            this.originalJson = originalJson
            this.productList = productList
        }

        /**
         * Rejects null or blank text up front; malformed JSON still throws from JSONObject.
         * Missing string keys become "" rather than null, and a missing shop_id becomes 0.
         */
        @Throws(JSONException::class)
        constructor(jsonShopInfo: String?) {
            if (jsonShopInfo.isNullOrBlank()) {
                throw JSONException("jsonShopInfo is null")
            }
            originalJson = jsonShopInfo
            val jsonObject = JSONObject(jsonShopInfo)
            locationCode = jsonObject.optString("location_code")
            shopId = jsonObject.optInt("shop_id")
            shopType = jsonObject.optString("type")
            badgeExist = jsonObject.optInt("badge") != 0
            badgeImageUrl = jsonObject.optString("badge_img_url")
            // If "product_list" is missing or not an array, optJSONArray returns null and
            // createProductList throws, so the whole shop is rejected.
            productList = createProductList(jsonObject.optJSONArray("product_list"))
        }

        @Throws(JSONException::class)
        fun createProductList(jsonProductList: JSONArray?): List<IAPProduct> {
            if (jsonProductList == null) {
                throw JSONException("Invalid shop product list")
            }
            val jsonProductCount = jsonProductList.length()
            val productList: MutableList<IAPProduct> = ArrayList(jsonProductCount)
            for (i in 0 until jsonProductCount) {
                productList.add(
                    IAPProduct(
                        jsonProductList.getJSONObject(i).toString()
                    )
                )
            }
            return productList
        }

        override fun toString(): String {
            val sb = StringBuilder("[IAPShop]")
            sb.append("\n    locationCode: $locationCode")
            sb.append("\n    shopId: $shopId")
            sb.append("\n    shopType: $shopType")
            sb.append("\n    badgeExist: $badgeExist")
            sb.append("\n    badgeImageUrl: $badgeImageUrl")
            sb.append("\n    productList: ")
            // A null list prints only the "productList: " label; otherwise each product's own
            // multi-line text follows on a new line.
            if (productList != null) {
                for (product in productList!!) {
                    sb.append("\n$product")
                }
            }
            sb.append("\n")
            return sb.toString()
        }
    }

    /**
     * Built only from JSON. The JSON constructor assigns all four lateinit properties before it
     * returns, because optString returns "" for absent keys, so toString can read them.
     */
    class IAPProduct : DataModel {
        var originalJson: String? = null
        lateinit var gamePid: String
        lateinit var marketPid: String
        lateinit var currency: String
        var price = 0.0
        lateinit var displayPrice: String

        @Throws(JSONException::class)
        constructor(jsonProductInfo: String?) {
            // Null or blank text throws before any field is set, and originalJson is stored only
            // after this check.
            if (jsonProductInfo.isNullOrBlank()) {
                throw JSONException("jsonProductInfo is null")
            }
            originalJson = jsonProductInfo
            val jsonObject = JSONObject(jsonProductInfo)
            gamePid = jsonObject.optString("pid")
            marketPid = jsonObject.optString("market_pid")
            currency = jsonObject.optString("currency")
            // A missing or non-numeric "price" falls back to 0.0; displayPrice is kept separately
            // as the string given.
            price = jsonObject.optDouble("price", 0.0)
            displayPrice = jsonObject.optString("display_price")
        }

        override fun toString(): String {
            return "[IAPProduct]" +
                    "\n    gamePid: $gamePid" +
                    "\n    marketPid: $marketPid" +
                    "\n    currency: $currency" +
                    "\n    price: $price" +
                    "\n    displayPrice: $displayPrice" +
                    "\n"
        }
    }

    /**
     * Plain holder pairing a product with a transaction id and caller-supplied extra info; nothing
     * here parses or checks it.
     */
    class IAPReceipt : DataModel {
        var product: IAPProduct? = null
        var iapTransactionId: String? = null
        var additionalInfo: String? = null

        constructor()
        constructor(product: IAPProduct?, iapTransactionId: String?, additionalInfo: String?) {
            this.product = product
            this.iapTransactionId = iapTransactionId
            this.additionalInfo = additionalInfo
        }

        override fun toString(): String {
            return "[IAPReceipt]" +
                    "\n    product: $product" +
                    "\n    iapTransactionId: $iapTransactionId" +
                    "\n    additionalInfo: $additionalInfo" +
                    "\n"
        }
    }

    interface IAPShopInfoListener {
        fun onIAPShopInfo(result: ResultAPI, iapShop: IAPShop, balance: Int)
    }

    interface IAPPurchaseReceiptListener {
        fun onIAPPurchaseReceipt(result: ResultAPI, iapReceipt: IAPReceipt)
    }

    interface IAPRestoreReceiptListener {
        fun onIAPRestoreReceipt(
            result: ResultAPI,
            receiptList: ArrayList<IAPReceipt>
        )
    }

    interface IAPMarketInfoListener {
        fun onIAPMarketInfo(result: ResultAPI, iapTypeList: ArrayList<IAPType>)
    }

    interface IAPBalanceInfoListener {
        fun onIAPBalance(result: ResultAPI,balance: Int)
    }

    /**
     * Entry and return logs are both written even when no adapter exists; only the warning shows
     * that the request was dropped.
     */
    fun initialize(listener: IAPMarketInfoListener) {
        LoggerImpl.apiCalledLog(
            TAG,
            String.format(
                "listener = %s", listener
            )
        )

        IAPV2Adapter.getInstance()?.initialize(listener)
            ?: LoggerImpl.w("[IAP] IAPV2Adapter has not plugin adapter.")

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * locationCode is passed through unchanged; the adapter answers through onIAPShopInfo.
     */
    fun getShopInfo(locationCode: String, listener: IAPShopInfoListener) {
        LoggerImpl.apiCalledLog(
            TAG,
            String.format(
                "locationCode = %s, listener = %s", locationCode, listener
            )
        )

        IAPV2Adapter.getInstance()?.getShopInfo(locationCode, listener)
            ?: LoggerImpl.w("[IAP] IAPV2Adapter has not plugin adapter.")

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * A null additionalInfo is logged as an empty string but forwarded to the adapter as null.
     */
    fun purchase(gamePid: String, additionalInfo: String?, listener: IAPPurchaseReceiptListener) {
        LoggerImpl.apiCalledLog(
            TAG,
            String.format(
                "pid = %s, additionalInfo = %s, listener = %s",
                gamePid,
                additionalInfo ?: "",
                listener
            )
        )

        IAPV2Adapter.getInstance()?.purchase(gamePid, additionalInfo, listener)
            ?: LoggerImpl.w("[IAP] IAPV2Adapter has not plugin adapter.")

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Restored receipts arrive as a list through the listener.
     */
    fun restoreReceipt(listener: IAPRestoreReceiptListener) {
        LoggerImpl.apiCalledLog(
            TAG,
            String.format(
                "listener = %s", listener
            )
        )

        IAPV2Adapter.getInstance()?.restoreReceipt(listener)
            ?: LoggerImpl.w("[IAP] IAPV2Adapter has not plugin adapter.")

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Reports through the same market-info listener type as initialize.
     */
    fun showMarketSelection(listener: IAPMarketInfoListener) {
        LoggerImpl.apiCalledLog(
            TAG,
            String.format(
                "listener = %s", listener
            )
        )

        IAPV2Adapter.getInstance()?.showMarketSelection(listener)
            ?: LoggerImpl.w("[IAP] IAPV2Adapter has not plugin adapter.")

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * getBalanceInfo and showCharge share IAPBalanceInfoListener.
     */
    fun getBalanceInfo(listener: IAPBalanceInfoListener) {
        LoggerImpl.apiCalledLog(
            TAG,
            String.format(
                "listener = %s", listener
            )
        )

        IAPV2Adapter.getInstance()?.getBalanceInfo(listener)
            ?: LoggerImpl.w("[IAP] IAPV2Adapter has not plugin adapter.")

        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showCharge(listener: IAPBalanceInfoListener) {
        LoggerImpl.apiCalledLog(
            TAG,
            String.format(
                "listener = %s", listener
            )
        )

        IAPV2Adapter.getInstance()?.showCharge(listener)
            ?: LoggerImpl.w("[IAP] IAPV2Adapter has not plugin adapter.")

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Skips the call logging used by the other methods. It returns 0 when no adapter exists, and 0
     * matches no IAPType value.
     */
    fun getSelectedMarket(): Int {
        return IAPV2Adapter.getInstance()?.getSelectedMarket() ?: 0
    }
}

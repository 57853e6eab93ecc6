/*
 * Builds and sends the IAP server's hiveprotocol requests, each carrying the account, device and
 * configuration fields from commonParams. market and product pass their answers through
 * IAPV4NetworkCache, which decides from update dates whether the server's list or the cached one
 * is returned. lebiBalance and lebiPurchase hand the parsed answer straight to their callbacks.
 * purchase sends nothing itself: it copies the data, adds the common and receipt fields, queues
 * the log in IAPV4LogSender and triggers a send of the whole queue. toResultAPI maps every
 * transport and server outcome to a ResultAPI.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.iapv4.LebiBalance
import com.prilerex.hiveprotocol.iapv4.LebiPurchase
import com.prilerex.hiveprotocol.iapv4.Market
import com.prilerex.hiveprotocol.iapv4.Product
import org.json.JSONArray
import org.json.JSONObject

/**
 * The IAP server requests: the market list, the product list of a market, and the purchase logs
 * (pre-purchase, purchase with its receipt, post-purchase), which go out through IAPV4LogSender.
 */
object IAPV4Network {
    /**
     * IAPV4LogSender stores these names and parses them back, so renaming a constant makes already
     * queued logs unreadable, and they are then dropped.
     */
    enum class REQUEST_NETWORK_API { REQUEST_PRE_PURCHASE, REQUEST_PURCHASE, REQUEST_POST_PURCHASE }

    const val PID_TYPE_ALL = "all"
    const val PID_TYPE_CONSUMABLE = "consumable"
    const val PID_TYPE_SUBSCRIPTION = "subscription"

    /**
     * Fetches the market list. Markets whose update date did not change keep their cached pid
     * lists (IAPV4NetworkCache); an entry that does not parse is left out.
     */
    fun market(type: String, callback: (ResultAPI, Market, ArrayList<IAPV4Impl.IAPV4Market>?, String?) -> Unit) {
        // The market-list cache is keyed by type alone.
        val cachedSpec = IAPV4NetworkCache.CachedSpec(pidType = type)
        val protocol = Protocol<Market>()
        setCommonParams(protocol)
        protocol.setParam("type", type)
        // With no cached update date, the cached_markets parameter is left out.
        IAPV4NetworkCache.getCachedMarketUpdateDate(cachedSpec)?.let { protocol.setParam("cached_markets", it) }
        protocol.request { market ->
            val response = market.response
            val result = toResultAPI(response.result, response.resultCode, response.resultMsg)
            if (!response.isSuccess()) {
                // On failure the callback gets null for both the list and the select URL. A
                // success whose entries all fail to parse gives an empty list instead.
                callback(result, market, null, null)
                return@request
            }
            val body = response.contentJSONObject
            // When compareMarketList returns null, the success callback still gets an empty list,
            // not null.
            val marketArray = IAPV4NetworkCache.compareMarketList(cachedSpec, body?.optJSONArray("market"))
            val marketList = ArrayList<IAPV4Impl.IAPV4Market>()
            if (marketArray != null) {
                for (i in 0 until marketArray.length()) {
                    runCatching {
                        val entry = marketArray.getJSONObject(i)
                        // license_key is read from the raw entry and set after parsing.
                        IAPV4Impl.IAPV4Market(entry.toString()).apply { licenseKey = entry.optString("license_key") }
                    }.onSuccess { marketList.add(it) }
                        .onFailure { LoggerImpl.w("[HiveIAP] invalid market entry: $it") }
                }
            }
            // optString gives an empty string, not null, when market_select_url is missing from a
            // present body.
            callback(result, market, marketList, body?.optString("market_select_url"))
        }
    }

    /**
     * Fetches the server's products of one market for the given pids; an unchanged update date
     * answers the cached list.
     */
    fun product(marketId: Int, pidType: String, marketPids: ArrayList<String>, callback: (ResultAPI, JSONArray?) -> Unit) {
        // The cache is keyed per market id and pid type, so consumable and subscription lists are
        // kept apart.
        val cachedSpec = IAPV4NetworkCache.CachedSpec(marketId = marketId, pidType = pidType)
        val protocol = Protocol<Product>()
        setCommonParams(protocol)
        protocol.setParam(HiveKeys.KEY_market_id, marketId)
        protocol.setParam("pid_type", pidType)
        protocol.setParam("market_pids", JSONArray(marketPids))
        protocol.request { product ->
            val response = product.response
            val result = toResultAPI(response.result, response.resultCode, response.resultMsg)
            if (!response.isSuccess()) {
                callback(result, null)
                return@request
            }
            val body = response.contentJSONObject
            // The market-level info goes only to the cache, and its return value is not used here.
            IAPV4NetworkCache.compareMarketProducts(cachedSpec, body?.optJSONObject("market_product_info"))
            // A missing body or update_date is passed to the cache as an empty date string.
            callback(result, IAPV4NetworkCache.compareProductProducts(cachedSpec, body?.optJSONArray("products"), body?.optString("update_date") ?: ""))
        }
    }

    /** The signed-in account's Lebi balance and the address of the Lebi charge page. */
    fun lebiBalance(callback: (ResultAPI, Int, String?) -> Unit) {
        val protocol = Protocol<LebiBalance>()
        setCommonParams(protocol)
        protocol.request { lebiBalance ->
            val response = lebiBalance.response
            val body = response.contentJSONObject
            // A missing body gives a balance of 0 and a null charge URL, while a missing key
            // inside a present body gives 0 and an empty string.
            callback(toResultAPI(response.result, response.resultCode, response.resultMsg), body?.optInt("balance") ?: 0, body?.optString("charge_url"))
        }
    }

    /**
     * Buys a Lebi product with the account's balance; the answer carries the receipt, or the
     * balance when it does not cover the price.
     */
    fun lebiPurchase(marketPid: String, price: Double, additionalInfo: String?, callback: (ResultAPI, JSONObject?) -> Unit) {
        val protocol = Protocol<LebiPurchase>()
        setCommonParams(protocol)
        protocol.setParam(HiveKeys.KEY_market_pid, marketPid)
        protocol.setParam(HiveKeys.KEY_price, price)
        // A null additionalInfo is sent as an empty string.
        protocol.setParam("additional_info", additionalInfo ?: "")
        protocol.request { lebiPurchase ->
            val response = lebiPurchase.response
            // The body is passed whatever the result, so the caller reads the receipt or the
            // balance from it.
            callback(toResultAPI(response.result, response.resultCode, response.resultMsg), response.contentJSONObject)
        }
    }

    /**
     * Queues one purchase log with the account and device fields and sends the queue.
     */
    fun purchase(api: REQUEST_NETWORK_API, jsonData: JSONObject, receipt: IAPV4Receipt? = null) {
        // Copies jsonData through its text, so the fields added below do not change the caller's
        // object.
        val data = JSONObject(jsonData.toString())
        // Fields the caller already supplied win over the common ones.
        commonParams().forEach { (key, value) -> if (!data.has(key)) data.put(key, value) }
        receipt?.let {
            if (!data.has(HiveKeys.KEY_market_pid)) data.put(HiveKeys.KEY_market_pid, it.product.marketPid)
            // A caller's market_pid is kept, but market_id from the receipt always overwrites the
            // common selectedMarket value, even one the caller set.
            data.put(HiveKeys.KEY_market_id, it.type.value)
        }
        IAPV4LogSender.add(api, data)
        // Sends every queued log, not just this one, including logs left over from earlier failed
        // sends.
        IAPV4LogSender.doWork()
    }

    internal fun setCommonParams(protocol: Protocol<*>) {
        commonParams().forEach { (key, value) -> protocol.setParam(key, value) }
    }

    private fun commonParams(): List<Pair<String, Any?>> {
        // The account and all other values are read on each call, so they reflect the signed-in
        // account and the market selected at that moment.
        val account = HiveLifecycle.getAccount()
        return listOf(
            HiveKeys.KEY_appid to Configuration.appId,
            HiveKeys.KEY_did to account.did,
            HiveKeys.KEY_vid to account.vid,
            HiveKeys.KEY_uid to account.uid,
            HiveKeys.KEY_country to Android.country,
            HiveKeys.KEY_hive_country to Configuration.hiveCountry,
            HiveKeys.KEY_language to Android.language,
            HiveKeys.KEY_game_language to Configuration.gameLanguage,
            HiveKeys.KEY_sdk_version to Configuration.sdkVersion,
            HiveKeys.KEY_os_version to Android.getOSVersion(),
            HiveKeys.KEY_device_model to Android.deviceModel,
            HiveKeys.KEY_server_id to Configuration.serverId,
            HiveKeys.KEY_market_id to IAPV4Impl.selectedMarket
        )
    }

    /** A transport failure is NETWORK; a server answer other than 0 is RESPONSE_FAIL. */
    internal fun toResultAPI(result: com.prilerex.hivecore.Result, resultCode: Int, resultMsg: String?): ResultAPI =
        when {
            result.isFailure -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4NetworkError, result.message ?: "")
            // For example, resultCode 12 with message "bad pid" gives RESPONSE_FAIL with the
            // message "12 bad pid", and a null message leaves "12 " with a trailing space.
            resultCode != 0 -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, "$resultCode ${resultMsg ?: ""}")
            else -> ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, resultMsg ?: "")
        }
}

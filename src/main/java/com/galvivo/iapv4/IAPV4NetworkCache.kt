/*
 * Keeps IAPV4 market and product responses in one file-backed key-value cache so unchanged server
 * data can be reused. Every key comes from CachedSpec, which joins an entry name with market id,
 * country and pid type; the market list key leaves out the market id. Callers pass fresh server
 * responses to the compare methods. compareMarketList copies cached pid lists into markets whose
 * update_date is unchanged and drops product entries for markets that changed.
 * compareMarketProducts clears product entries when market product info is not similar to the
 * cache, and compareProductProducts returns cached products when the update date matches.
 */
package com.galvivo.iapv4

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.similar
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.CacheProperty
import org.json.JSONArray
import org.json.JSONObject

internal object IAPV4NetworkCache {
    /**
     * The default marketId and hiveCountry are read when each spec is constructed, so a spec made
     * before the selected market or country changes keeps the old values.
     */
    data class CachedSpec(
        val marketId: Int = IAPV4Impl.selectedMarket,
        val hiveCountry: String = Configuration.hiveCountry,
        val pidType: String
    ) {
        init {
            LoggerImpl.d("[HiveIAPV4NetworkCache] create CachedSpec: $this")
        }
        /**
         * For marketId 1, country "KR" and pidType "p", CACHED_PRODUCT_PRODUCTS gives
         * "iapv4.cached_product_products_1_KR_p". CACHED_MARKETS gives
         * "iapv4.cached_markets_KR_p", so every market id shares one market list entry.
         */
        fun toSpecString(name: String): String {
            return when (name) {
                CACHED_MARKETS -> {
                    "${CACHED_MARKETS}${"_$hiveCountry"}${"_$pidType"}"
                }
                else -> {
                    "${name}${"_$marketId"}${"_$hiveCountry"}${"_$pidType"}"
                }
            }
        }

        /**
         * Uses the same field order as the cache keys but without a name prefix, and serves only
         * the init log.
         */
        override fun toString(): String {
            return "${marketId}_${hiveCountry}_${pidType}"
        }
    }

    private const val iapv4CacheFileName = "hiveiapv4cache.dat"
    /**
     * Every key for every spec lives in this one cache file, and changes are persisted only when
     * writeProperties is called.
     */
    private var iapv4CacheProperty = CacheProperty(iapv4CacheFileName)

    private const val CACHED_MARKETS = "iapv4.cached_markets"
    private const val CACHED_MARKET_PRODUCTS = "iapv4.cached_market_products"
    private const val CACHED_PRODUCT_PRODUCTS = "iapv4.cached_product_products"
    private const val CACHED_PRODUCT_UPDATE_DATE = "iapv4.cached_product_update_date"

    /**
     * Returns null when the key is absent. When the stored text is not a JSON array it also
     * returns null, removes the key and persists, so later reads miss instead of failing again.
     */
    fun getCachedMarkets(cachedSpec: CachedSpec): JSONArray? {
        var output: JSONArray? = null
        cachedSpec.toSpecString(CACHED_MARKETS).let {
            iapv4CacheProperty.getValue(it)?.let {
                output = runCatching {
                    JSONArray(it)
                }.onFailure {
                    LoggerImpl.w("[HiveIAPV4NetworkCache] getCachedMarkets exception: $it")

                    iapv4CacheProperty.removeValue(cachedSpec.toSpecString(CACHED_MARKETS))
                    iapv4CacheProperty.writeProperties()

                }.getOrNull()
                LoggerImpl.d("[HiveIAPV4NetworkCache] getCachedMarkets: $output")
            }
        }
        return output
    }

    /**
     * Reparses the cached list and strips each market's pid lists, leaving fields such as
     * market_id and update_date. Any exception while stripping makes the whole result null.
     */
    fun getCachedMarketUpdateDate(cachedSpec: CachedSpec): JSONArray? {
        return runCatching {
            getCachedMarkets(cachedSpec)?.let { cachedMarkets ->
                cachedMarkets.apply {
                    for (i in 0 until length()) {
                        optJSONObject(i).remove("market_pid_list")
                        optJSONObject(i).remove("market_subs_pid_list")
                    }
                }
            }
        }.onFailure {
            LoggerImpl.w("[HiveIAPV4NetworkCache] getCachedMarketUpdateDate  exception: $it")
        }.getOrNull().also {
            LoggerImpl.d("[HiveIAPV4NetworkCache] getCachedMarketUpdateDate: $it")
        }
    }

    /**
     * Same miss-and-purge contract as getCachedMarkets, but for a JSON object.
     */
    fun getCachedMarketProducts(cachedSpec: CachedSpec): JSONObject? {
        var output: JSONObject? = null
        cachedSpec.toSpecString(CACHED_MARKET_PRODUCTS).let {
            iapv4CacheProperty.getValue(it)?.let {

                runCatching {
                    output = JSONObject(it)
                }.onFailure {
                    LoggerImpl.w("[HiveIAPV4NetworkCache] getCachedMarketProducts exception: $it")

                    iapv4CacheProperty.removeValue(cachedSpec.toSpecString(CACHED_MARKET_PRODUCTS))
                    iapv4CacheProperty.writeProperties()
                }

                LoggerImpl.d("[HiveIAPV4NetworkCache] getCachedMarketProducts: $output")
            }
        }
        return output
    }

    fun getCachedProductProducts(cachedSpec: CachedSpec): JSONArray? {
        var output: JSONArray? = null
        cachedSpec.toSpecString(CACHED_PRODUCT_PRODUCTS).let {
            iapv4CacheProperty.getValue(it)?.let {

                runCatching {
                    output = JSONArray(it)
                }.onFailure {
                    LoggerImpl.w("[HiveIAPV4NetworkCache] getCachedProductProducts exception: $it")

                    iapv4CacheProperty.removeValue(cachedSpec.toSpecString(CACHED_PRODUCT_PRODUCTS))
                    iapv4CacheProperty.writeProperties()
                }

                LoggerImpl.d("[HiveIAPV4NetworkCache] getCachedProductProducts: $output")
            }
        }
        return output
    }

    /**
     * The date is returned as raw text with no parsing, so callers compare it by string equality
     * only.
     */
    fun getCachedProductUpdateDate(cachedSpec: CachedSpec): String? {
        return cachedSpec.toSpecString(CACHED_PRODUCT_UPDATE_DATE).let {
            iapv4CacheProperty.getValue(it)
        }.also {
            LoggerImpl.d("[HiveIAPV4NetworkCache] getCachedProductUpdateDate: $it")
        }
    }

    /**
     * A null response returns null and leaves the cache untouched.
     */
    fun compareMarketList(cachedSpec: CachedSpec, responseMarketJsonArray: JSONArray?): JSONArray? {
        responseMarketJsonArray ?: run {
            LoggerImpl.w("[HiveIAPV4NetworkCache] compareMarketList responseMarketJsonList is null")
            return null
        }

        val cachedMarketList = getCachedMarkets(cachedSpec)

        for (i in 0 until responseMarketJsonArray.length()) {
            // With no cached list, no entries are merged, but the response is still stored below.
            cachedMarketList ?: continue

            runCatching {
                val responseMarketId = responseMarketJsonArray.getJSONObject(i).optInt("market_id")
                val responseUpdateDate = responseMarketJsonArray.getJSONObject(i).optString("update_date")

                for (j in 0 until cachedMarketList.length()) {
                    val cachedMarketId = cachedMarketList.optJSONObject(j)?.optInt("market_id")
                    val cachedUpdateDate = cachedMarketList.optJSONObject(j)?.optString("update_date")
                    val cachedPidList = cachedMarketList.optJSONObject(j)?.optJSONArray("market_pid_list")
                    val cachedSubsPidList = cachedMarketList.optJSONObject(j)?.optJSONArray("market_subs_pid_list")

                    cachedMarketId ?: continue
                    // Example: response {market_id:1, update_date:"d"} against cached
                    // {market_id:1, update_date:"d", market_pid_list:[...]} takes both cached
                    // lists. If the cached date were "c", the product entries for market 1 are
                    // removed instead.
                    if (responseMarketId == cachedMarketId) {
                        // Unchanged market: reuse the cached pid lists, otherwise drop its cached products
                        if(responseUpdateDate.isNotBlank() && responseUpdateDate == cachedUpdateDate && cachedPidList != null) {
                            responseMarketJsonArray.getJSONObject(i).put("market_pid_list", cachedPidList)
                            responseMarketJsonArray.getJSONObject(i).put("market_subs_pid_list", cachedSubsPidList)
                        } else {
                            // The copy uses the response's market id because the passed spec may
                            // carry a different selected market.
                            removeCachedProducts(cachedSpec = cachedSpec.copy(marketId = responseMarketId))
                        }
                    }
                }
            }.onFailure {
                LoggerImpl.w("[HiveIAPV4NetworkCache] compareMarketList exception: $it")
            }
        }

        // The response, including any merged pid lists, replaces the cached list, so the next
        // compare can reuse those lists.
        cachedSpec.toSpecString(CACHED_MARKETS).let {
            iapv4CacheProperty.setValue(it, responseMarketJsonArray.toString())
            iapv4CacheProperty.writeProperties()
        }

        LoggerImpl.d("[HiveIAPV4NetworkCache] compared MarketList: $responseMarketJsonArray")
        return responseMarketJsonArray
    }

    /**
     * Clears only the three product-level keys of the spec's market; the market list entry stays.
     */
    fun removeCachedProducts(cachedSpec: CachedSpec) {
        LoggerImpl.d("[HiveIAPV4NetworkCache] removeCachedProducts")
        cachedSpec.toSpecString(CACHED_MARKET_PRODUCTS).let {iapv4CacheProperty.removeValue(it) }
        cachedSpec.toSpecString(CACHED_PRODUCT_PRODUCTS).let {iapv4CacheProperty.removeValue(it) }
        cachedSpec.toSpecString(CACHED_PRODUCT_UPDATE_DATE).let {iapv4CacheProperty.removeValue(it) }
        iapv4CacheProperty.writeProperties()
    }

    fun compareMarketProducts(cachedSpec: CachedSpec, marketProductInfo: JSONObject?) {
        LoggerImpl.d("[HiveIAPV4NetworkCache] compareMarketProducts \nmarketProductInfo: $marketProductInfo\n")

        // Without market product info, any cached products for this market are discarded.
        marketProductInfo ?: run {
            removeCachedProducts(cachedSpec)
            return
        }

        val cache = getCachedMarketProducts(cachedSpec)
        val isSimilar = marketProductInfo.similar(cache)
        LoggerImpl.d("[HiveIAPV4NetworkCache] compareMarketProducts isSimilar: $isSimilar")

        // Product entries are cleared before the new info is stored, so product data cached under
        // old market info is not reused.
        if (!isSimilar) {
            removeCachedProducts(cachedSpec)
        }

        // The new info is stored whether or not it was similar, so it becomes the baseline for the
        // next compare.
        cachedSpec.toSpecString(CACHED_MARKET_PRODUCTS).let {
            iapv4CacheProperty.setValue(it, marketProductInfo.toString())
            iapv4CacheProperty.writeProperties()
        }
    }

    fun compareProductProducts(cachedSpec: CachedSpec, responseProducts: JSONArray?, responseUpdateDate: String): JSONArray? {
        LoggerImpl.d("[HiveIAPV4NetworkCache] compareProductProducts \nresponseProducts: $responseProducts\nresponseUpdateDate: $responseUpdateDate\n")

        val cachedProducts = getCachedProductProducts(cachedSpec)
        val cachedUpdate = getCachedProductUpdateDate(cachedSpec)

        // Example: responseUpdateDate "d" with cached date "d" and cached products present returns
        // the cache and ignores responseProducts. A blank date always takes the response path.
        return if(responseUpdateDate.isNotBlank() && responseUpdateDate == cachedUpdate && cachedProducts != null) {
            cachedProducts
        } else {

            // A null or empty response is not stored and the previous entries remain, yet the
            // response itself is still returned.
            if (responseProducts != null && responseProducts.length() > 0) {
                cachedSpec.toSpecString(CACHED_PRODUCT_PRODUCTS).let {
                    iapv4CacheProperty.setValue(
                        it,
                        responseProducts.toString()
                    )
                }
                cachedSpec.toSpecString(CACHED_PRODUCT_UPDATE_DATE).let {
                    iapv4CacheProperty.setValue(
                        it,
                        responseUpdateDate
                    )
                }
                iapv4CacheProperty.writeProperties()
            }

            responseProducts
        }
    }
}

package com.galvivo.iapv4

import org.json.JSONObject

/**
 * A product as the market SDK describes it; BaseMarketAPI merges these values into the server's
 * product list.
 */
abstract class MarketProduct {
    private var pid = ""
    private var currency = ""
    private var price = 0.0
    private var title = ""
    private var description = ""

    val marketPid: String get() = pid
    val marketCurrency: String get() = currency
    val marketPrice: Double get() = price
    val marketTitle: String get() = title
    val marketDescription: String get() = description

    fun setMarketPid(marketPid: String) { pid = marketPid }
    fun setMarketCurrency(marketCurrency: String) { currency = marketCurrency }
    fun setMarketPrice(marketPrice: Double) { price = marketPrice }
    fun setMarketTitle(marketTitle: String) { title = marketTitle }
    fun setMarketDescription(marketDescription: String) { description = marketDescription }

    abstract fun toJSONObject(): JSONObject
}

package com.galvivo.iapv4

import org.json.JSONObject

/**
 * A product as the market SDK describes it; BaseMarketAPI merges these values into the server's
 * product list.
 */
abstract class MarketProduct {
    /**
     * Empty strings and 0.0 are the values BaseMarketAPI treats as absent, so it falls back to the
     * server's value.
     */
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

    companion object {
        /**
         * Reads a localized price string, whose decimal separator may be '.' or ','; three digits
         * after a single separator count as decimals only in a currency that has three.
         */
        internal fun parsePrice(priceString: String?, currencyCode: String? = null): Double {
            // A null price string gives 0.0. Everything except digits and separators is removed,
            // and so are leading and trailing separators.
            val s = priceString?.filter { it.isDigit() || it == '.' || it == ',' }?.trim('.', ',') ?: return 0.0
            val last = s.indexOfLast { it == '.' || it == ',' }
            // With USD, "1,234" has three digits after a single separator and USD uses two
            // decimals, so it reads as 1234. With KWD it reads as 1.234. "1.234,56" reads as
            // 1234.56, and "1.234.567" as 1234567. A null currency code makes Currency.getInstance
            // throw, which counts as false.
            val isDecimal = last >= 0 && s.count { it == s[last] } == 1 &&
                (s.length - last - 1 != 3 || s.any { (it == '.' || it == ',') && it != s[last] } ||
                    runCatching { java.util.Currency.getInstance(currencyCode).defaultFractionDigits == 3 }.getOrDefault(false))
            val number = if (isDecimal) s.substring(0, last).filter { it.isDigit() } + "." + s.substring(last + 1) else s.filter { it.isDigit() }
            // Anything unparsable, such as an empty string, gives 0.0.
            return number.toDoubleOrNull() ?: 0.0
        }
    }
}

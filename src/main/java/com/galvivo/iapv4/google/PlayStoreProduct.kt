/*
 * Wraps a Google Play Billing product as a MarketProduct, built either from a bare product id with
 * empty and zero defaults or from ProductDetails returned by the billing library. Each constructor
 * fills the public fields first and then copies id, currency, price, title and description into
 * the MarketProduct setters. The setters are internal, so values can only change inside this
 * module after construction. toJSONObject and toString then expose the same fields for
 * serialization and logging.
 */
package com.galvivo.iapv4.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.galvivo.iapv4.MarketProduct
import org.json.JSONObject

class PlayStoreProduct : MarketProduct {
    var productDetails: ProductDetails? = null
        internal set
    var productId: String
        internal set
    var type: String
        internal set
    var price: String
        internal set
    var priceAmountMicros: Long
        internal set
    var priceCurrencyCode: String
        internal set
    var title: String
        internal set
    var description: String
        internal set

    /**
     * Deprecated fields are still filled by both constructors and written by toJSONObject.
     */
    @Deprecated("4.15.9")
    var originalPrice: String
        internal set

    @Deprecated("4.15.9")
    var originalPriceMicros: Long
        internal set

    @Deprecated("4.15.9")
    var iconUrl: String
        internal set

    internal constructor(product_id: String) {
        this.productId = product_id
        type = ""
        price = ""
        priceAmountMicros = 0L
        priceCurrencyCode = ""
        title = ""
        description = ""
        originalPrice = ""
        originalPriceMicros = 0L
        iconUrl = ""

        //marketInfo 정보 설정
        setMarketPid(product_id)
        setMarketCurrency(priceCurrencyCode)
        // priceAmountMicros is always 0 here, so the market price is 0.0.
        setMarketPrice(priceAmountMicros.toDouble())
        setMarketTitle(title)
        setMarketDescription(description)
    }

    internal constructor(details: ProductDetails) {
        productDetails = details
        productId = details.productId
        type = details.productType
        // Subscriptions keep prices inside offer phases, while other product types use the single
        // one-time offer.
        if (details.productType == BillingClient.ProductType.SUBS) {
            // Uses the first pricing phase of the first offer. If any step in the chain is null,
            // the fields fall back to "" or 0L.
            val selectedOffer = details.subscriptionOfferDetails
                ?.get(0)
                ?.pricingPhases
                ?.pricingPhaseList
                ?.get(0)
            price = selectedOffer?.formattedPrice ?: ""
            priceAmountMicros = selectedOffer?.priceAmountMicros ?: 0L
            priceCurrencyCode = selectedOffer?.priceCurrencyCode ?: ""
        } else {
            val selectOffer = details.oneTimePurchaseOfferDetails
            price = selectOffer?.formattedPrice ?: ""
            priceAmountMicros = selectOffer?.priceAmountMicros ?: 0L
            priceCurrencyCode = selectOffer?.priceCurrencyCode ?: ""
        }
        title = details.name
        description = details.description
        // The original price simply mirrors the selected price, because no separate base price is
        // read.
        originalPrice = price
        originalPriceMicros = priceAmountMicros
        iconUrl = ""

        setMarketPid(productId)
        setMarketCurrency(priceCurrencyCode)
        // Converts micros to currency units, so 1990000 micros becomes 1.99.
        setMarketPrice(priceAmountMicros / 1000000.0)
        setMarketTitle(title)
        setMarketDescription(description)
    }

    /**
     * Keys are snake_case except iconUrl, and micros are written as numbers.
     */
    override fun toJSONObject(): JSONObject {
        val obj = JSONObject()
        obj.put("product_id", productId)
        obj.put("type", type)
        obj.put("price", price)
        obj.put("price_amount_micros", priceAmountMicros)
        obj.put("price_currency_code", priceCurrencyCode)
        obj.put("title", title)
        obj.put("description", description)
        obj.put("original_price", originalPrice)
        obj.put("original_price_micros", originalPriceMicros)
        obj.put("iconUrl", iconUrl)
        return obj
    }

    /**
     * When built from an id alone, productDetails is null, so the name line prints "null".
     */
    override fun toString(): String {
        return "PlayStoreProduct Info" +
                "\n product_id: " +
                productId +
                "\n type: " +
                type +
                "\n price: " +
                price +
                "\n price_amount_micros: " +
                priceAmountMicros +
                "\n price_currency_code: " +
                priceCurrencyCode +
                "\n title: " +
                title +
                "\n name: " +
                productDetails?.name +
                "\n description: " +
                description +
                "\n original_price: " +
                originalPrice +
                "\n original_price_micros: " +
                originalPriceMicros +
                "\n iconUrl: " +
                iconUrl
    }
}

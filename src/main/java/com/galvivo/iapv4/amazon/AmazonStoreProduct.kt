package com.galvivo.iapv4.amazon

import com.amazon.device.iap.model.Product
import com.galvivo.iapv4.MarketProduct
import org.json.JSONObject

/** An Amazon product; its price comes as display text, so the number is read out of it. */
class AmazonStoreProduct(val product: Product) : MarketProduct() {
    init {
        setMarketPid(product.sku)
        // Amazon gives the price as display text; parsePrice turns it into a number.
        setMarketPrice(parsePrice(product.price))
        // The SDK may return a null title or description; these become empty text.
        setMarketTitle(product.title ?: "")
        setMarketDescription(product.description ?: "")
    }

    /**
     * Keeps the raw price text, not the parsed number.
     */
    override fun toJSONObject(): JSONObject = JSONObject()
        .put("sku", product.sku)
        .put("price", product.price)
        .put("title", product.title)
        .put("description", product.description)

    override fun toString(): String = "AmazonStoreProduct ${toJSONObject()}"
}

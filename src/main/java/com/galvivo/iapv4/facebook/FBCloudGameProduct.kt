/*
 * Builds a MarketProduct from one catalog JSON entry; missing text fields become empty strings, a
 * missing price becomes 0.0, and toJSONObject returns the very JSON object it was given.
 */
package com.galvivo.iapv4.facebook

import com.galvivo.iapv4.MarketProduct
import org.json.JSONObject

/** A catalog entry of the cloud game's in-app purchases. */
class FBCloudGameProduct(val json: JSONObject) : MarketProduct() {
    val productID: String = json.optString("productID")

    init {
        setMarketPid(productID)
        setMarketCurrency(json.optString("priceCurrencyCode"))
        setMarketPrice(json.optDouble("priceAmount", 0.0))
        setMarketTitle(json.optString("title"))
        setMarketDescription(json.optString("description"))
    }

    override fun toJSONObject(): JSONObject = json

    override fun toString(): String = "FBCloudGameProduct $json"
}

package com.galvivo.iapv4.lebi

import com.galvivo.iapv4.MarketProduct
import org.json.JSONException
import org.json.JSONObject

/** A Lebi product as the IAP server lists it; Lebi has no store SDK, so the server is the market. */
class LebiStoreProduct @Throws(JSONException::class) constructor(jsonProductInfo: String) : MarketProduct() {
    /**
     * The whole product JSON is kept as given and returned by toJSONObject, so fields not read
     * here still reach the server.
     */
    val json = JSONObject(jsonProductInfo)

    init {
        // market_pid is required: getString throws JSONException when it is missing, so
        // construction fails; the other fields fall back to empty or 0.0.
        setMarketPid(json.getString("market_pid"))
        setMarketCurrency(json.optString("currency"))
        setMarketPrice(json.optDouble("price", 0.0))
        setMarketTitle(json.optString("title"))
        setMarketDescription(json.optString("description"))
    }

    override fun toJSONObject(): JSONObject = json
}

package com.prilerex.hiveprotocol.iapv4

import com.prilerex.hiveprotocol.ProtocolApi
import com.prilerex.hiveprotocol.ProtocolResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * The billing server's requests (family "iapv4"). Product answers market_product_info, products
 * [{product_type, market_pid, currency, price, display_price, title, description,
 * display_original_price, original_price, iconUrl, coins_reward}] and update_date. PrePurchase,
 * Purchase and PostPurchase send the purchase logs; Purchase carries hiveiap_receipt, which the
 * server checks against what the store sold. LebiBalance answers balance and charge_url;
 * LebiPurchase (market_pid, price) answers receipt and the balance left, or refuses when the
 * balance does not cover the price.
 */
abstract class IAPV4(api: String) : ProtocolApi("iapv4", api) {
    override val response = IAPV4Response()

    /**
     * Open, so Market can add its own fields.
     */
    open class IAPV4Response : ProtocolResponse()
}

/**
 * The markets the app sells in: market [{market_id, market_app_id, receipt_level,
 * market_pid_list, market_subs_pid_list, update_date}] and market_select_url.
 */
class Market : IAPV4("market") {
    /**
     * Overridden with the subtype, so callers get marketList and marketSelectUrl.
     */
    override val response = MarketResponse()

    class MarketResponse : IAPV4Response() {
        var marketList: JSONArray? = null
            private set
        var marketSelectUrl: String? = null
            private set

        override fun parse(json: JSONObject) {
            // Null when "market" is absent or not an array.
            marketList = json.optJSONArray("market")
            // optString gives "" for an absent field; ifBlank turns that, and whitespace, into
            // null.
            marketSelectUrl = json.optString("market_select_url").ifBlank { null }
        }
    }
}

/**
 * This is the iapv4 request class, not the hivecore Product object. Files that use both must
 * qualify one.
 */
class Product : IAPV4("product")
class PrePurchase : IAPV4("pre_purchase")
class Purchase : IAPV4("purchase")
class PostPurchase : IAPV4("post_purchase")
class LebiBalance : IAPV4("lebi_balance")
class LebiPurchase : IAPV4("lebi_purchase")

/*
 * Names the news_navigation promotion request and keeps its answer's errors array and result
 * object raw, for callers to read.
 */
package com.prilerex.hiveprotocol.promotionv2.newsv2

import com.prilerex.hiveprotocol.promotionv2.PromotionV2
import org.json.JSONArray
import org.json.JSONObject

/** The news screen's menus: result {menu_list [...]}; a refused request lists errors [{code, message}]. */
class Navigation : PromotionV2("news_navigation") {
    override val response = NavigationResponse()

    class NavigationResponse : PromotionV2Response() {
        var errors: JSONArray? = null
            private set
        var resultObject: JSONObject? = null
            private set

        override fun parse(json: JSONObject) {
            // optJSONArray yields null when errors is absent or not an array; result below is read
            // the same way.
            errors = json.optJSONArray("errors")
            resultObject = json.optJSONObject("result")
        }
    }
}

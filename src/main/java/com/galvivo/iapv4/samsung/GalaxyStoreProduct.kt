/*
 * Adapts a Samsung ProductVo to MarketProduct, either wrapping a queried ProductVo or building a
 * stub from a bare product id, and exposes its raw JSON.
 */
package com.galvivo.iapv4.samsung

import com.galvivo.iapv4.MarketProduct
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import org.json.JSONException
import org.json.JSONObject

class GalaxyStoreProduct : MarketProduct {

    lateinit var galaxyProduct: ProductVo
        internal set

    /** 파싱 가능한 jsonstring 을 만들어서 넣어준다 */
    constructor(product_id: String) : super() {
        // The stub JSON carries only mItemId, so every other ProductVo field is absent on products
        // built from an id.
        val product_json = JSONObject().apply {
            put("mItemId",product_id)
        }

        galaxyProduct = ProductVo(product_json.toString())
    }

    constructor(productVo: ProductVo) : super() {
        this.galaxyProduct = productVo
    }

    /**
     * 갤럭시 상품정보를 JSONObject로 리턴
     */
    @Throws(JSONException::class)
    override fun toJSONObject(): JSONObject {
        return this.galaxyProduct.let {
            // A product whose jsonString is null ends in JSONException instead of a null result.
            if (null == it.jsonString) null else JSONObject(it.jsonString!!)
        } ?: throw JSONException("galaxyProduct was null")
    }


    override fun toString(): String {
        // Pretty-prints with an indent of 4; if toJSONObject throws, getOrNull yields null and the
        // text ends in "null".
        return "GalaxyStoreProduct Info : \n${runCatching {  toJSONObject().toString(4) }.getOrNull()}"
    }
}

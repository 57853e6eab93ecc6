/*
 * Parses a JSON array string into LebiStoreProduct objects and keeps the raw text for toString.
 * Malformed text, or an element that is not an object, makes the constructor throw JSONException.
 */
package com.galvivo.iapv4.lebi

import org.json.JSONArray
import org.json.JSONException

class LebiStoreItemList @Throws(JSONException::class) constructor(jsonItemListInfo: String) {
    var originalJson: String
        internal set
    var lebiStoreProductList: ArrayList<LebiStoreProduct>
        internal set

    init {
        originalJson = jsonItemListInfo
        lebiStoreProductList = createLebiProductList(JSONArray(originalJson))
    }

    @Throws(JSONException::class)
    private fun createLebiProductList(productsArray: JSONArray?): ArrayList<LebiStoreProduct> {
        if (productsArray == null) {
            throw JSONException("Invalid LebiStore product list")
        }

        val lebiProudctList = ArrayList<LebiStoreProduct>()
        val count = productsArray.length()
        // Each element is serialized back to a string and handed to LebiStoreProduct. An empty
        // array gives an empty list.
        if (count > 0) repeat (count) {
            lebiProudctList.add(LebiStoreProduct(productsArray.getJSONObject(it).toString()))
        }
        return lebiProudctList
    }

    override fun toString(): String {
        return "LebiStore ItemList Info: $originalJson"
    }
}

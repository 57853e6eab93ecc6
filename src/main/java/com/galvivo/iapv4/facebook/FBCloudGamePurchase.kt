package com.galvivo.iapv4.facebook

import org.json.JSONObject

/** A purchase as the cloud game's purchase library reports it. */
class FBCloudGamePurchase(val json: JSONObject) {
    /**
     * Each field reads as empty text when its key is missing, so none is ever null.
     */
    val productID: String = json.optString("productID")
    val purchaseToken: String = json.optString("purchaseToken")
    val paymentID: String = json.optString("paymentID")
    val signedRequest: String = json.optString("signedRequest")

    override fun toString(): String = "FBCloudGamePurchase $json"
}

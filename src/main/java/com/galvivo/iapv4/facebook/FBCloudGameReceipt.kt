/*
 * Builds the receipt for a cloud game purchase: hiveiapReceipt holds signed request, payment id
 * and purchase token as JSON text, the purchase log keeps payment id and product id, and the
 * payment id serves as uniqueId.
 */
package com.galvivo.iapv4.facebook

import com.galvivo.IAPV4
import org.json.JSONObject

/** A cloud game purchase: its signed request is what the IAP server verifies. */
class FBCloudGameReceipt(
    product: IAPV4.IAPV4Product,
    val marketProduct: FBCloudGameProduct,
    val purchase: FBCloudGamePurchase
) : IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.FACEBOOK_CLOUD_GAME, product, FBCloudGame.market.receiptLevel) {

    override val hiveiapReceipt: String = JSONObject()
        .put("signed_request", purchase.signedRequest)
        .put("payment_id", purchase.paymentID)
        .put("purchase_token", purchase.purchaseToken)
        .toString()

    override val purchaseLog: JSONObject = JSONObject()
        .put("payment_id", purchase.paymentID)
        .put("market_pid", purchase.productID)

    override val uniqueId: String = purchase.paymentID

    override val bypassInfo: String = setBypassInfo()
}

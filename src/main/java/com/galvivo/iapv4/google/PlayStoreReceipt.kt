/*
 * Turns a Play Billing Purchase into the IAP layer's receipt fields. The purchase log uses an
 * empty order id when the purchase has none and falls back to the product's own pid when the
 * purchase lists no products; uniqueId is the order id, or the purchase token when there is no
 * order id.
 */
package com.galvivo.iapv4.google

import com.android.billingclient.api.Purchase
import com.galvivo.IAPV4
import org.json.JSONObject

/**
 * A Play purchase: the receipt sent to the IAP server is the purchase JSON with its signature.
 */
class PlayStoreReceipt(
    product: IAPV4.IAPV4Product,
    val playStoreProduct: PlayStoreProduct?,
    val purchase: Purchase
) : IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE, product, PlayStore.market.receiptLevel) {

    override val hiveiapReceipt: String = JSONObject()
        .put("purchase_data", purchase.originalJson)
        .put("signature", purchase.signature)
        .toString()

    override val purchaseLog: JSONObject = JSONObject()
        .put("order_id", purchase.orderId ?: "")
        .put("purchase_token", purchase.purchaseToken)
        .put("purchase_time", purchase.purchaseTime)
        .put("market_pid", purchase.products.firstOrNull() ?: product.marketPid)

    override val uniqueId: String = purchase.orderId ?: purchase.purchaseToken

    override val bypassInfo: String = setBypassInfo()
}

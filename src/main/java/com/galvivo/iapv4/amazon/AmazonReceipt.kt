/*
 * Packs an Amazon purchase into the fields the IAP layer sends: hiveiapReceipt carries receipt id,
 * user id, marketplace and sku as JSON text, purchaseLog keeps receipt id and sku, and uniqueId is
 * the receipt id. The receipt level comes from Amazon's market settings.
 */
package com.galvivo.iapv4.amazon

import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.UserData
import com.galvivo.IAPV4
import org.json.JSONObject

/** An Amazon purchase: the receipt id with the Amazon user and marketplace that own it. */
class AmazonReceipt(
    product: IAPV4.IAPV4Product,
    val amazonStoreProduct: AmazonStoreProduct?,
    val userData: UserData,
    val receipt: Receipt
) : IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.AMAZON_APPSTORE, product, Amazon.market.receiptLevel) {

    override val hiveiapReceipt: String = JSONObject()
        .put("receipt_id", receipt.receiptId)
        .put("user_id", userData.userId)
        .put("marketplace", userData.marketplace)
        .put("sku", receipt.sku)
        .toString()

    override val purchaseLog: JSONObject = JSONObject()
        .put("receipt_id", receipt.receiptId)
        .put("market_pid", receipt.sku)

    override val uniqueId: String = receipt.receiptId

    override val bypassInfo: String = setBypassInfo()
}

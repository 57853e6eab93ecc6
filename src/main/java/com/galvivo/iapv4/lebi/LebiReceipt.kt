package com.galvivo.iapv4.lebi

import com.galvivo.IAPV4
import org.json.JSONObject

/** A Lebi purchase: the receipt id and order the IAP server created for it. */
class LebiReceipt(
    product: IAPV4.IAPV4Product,
    val receiptId: String,
    val orderId: String
) : IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.HIVE_LEBI, product, LebiStore.market.receiptLevel) {

    /**
     * The server's receipt id is sent as is, not wrapped in JSON.
     */
    override val hiveiapReceipt: String = receiptId

    override val purchaseLog: JSONObject = JSONObject()
        .put("order_id", orderId)
        .put("market_pid", product.marketPid)

    /**
     * Falls back to the receipt id when the order id is blank.
     */
    override val uniqueId: String = orderId.ifBlank { receiptId }

    override val bypassInfo: String = setBypassInfo()
}

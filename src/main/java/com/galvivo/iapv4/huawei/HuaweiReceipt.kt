/*
 * Wraps HMS purchase data and its signature as a receipt: hiveiapReceipt passes both through
 * unchanged, while the log and uniqueId read fields of the parsed data.
 */
package com.galvivo.iapv4.huawei

import com.galvivo.IAPV4
import org.json.JSONObject

/** A Huawei purchase: HMS's purchase data JSON with its signature. */
class HuaweiReceipt(
    product: IAPV4.IAPV4Product,
    val inAppPurchaseData: String,
    val inAppDataSignature: String
) : IAPV4.IAPV4Receipt(Huawei.market.iapType, product, Huawei.market.receiptLevel) {

    /**
     * Unparsable purchase data becomes an empty object, so the log gets an empty order id and
     * uniqueId falls back to purchaseToken, then to empty text.
     */
    private val purchaseData = runCatching { JSONObject(inAppPurchaseData) }.getOrDefault(JSONObject())

    override val hiveiapReceipt: String = JSONObject()
        .put("purchase_data", inAppPurchaseData)
        .put("signature", inAppDataSignature)
        .toString()

    override val purchaseLog: JSONObject = JSONObject()
        .put("order_id", purchaseData.optString("orderId"))
        .put("market_pid", product.marketPid)

    override val uniqueId: String = purchaseData.optString("orderId").ifBlank { purchaseData.optString("purchaseToken") }

    override val bypassInfo: String = setBypassInfo()
}

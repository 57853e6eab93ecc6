/*
 * Wraps one Samsung purchase as an IAPV4 receipt of type SAMSUNG_GALAXYSTORE. Its receipt level is
 * taken from GalaxyStore's market settings.
 */
package com.galvivo.iapv4.samsung

import com.galvivo.IAPV4
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo
import org.json.JSONObject

/** A Galaxy Store purchase: the purchase JSON of the Samsung library. */
class GalaxyStoreReceipt(
    product: IAPV4.IAPV4Product,
    val purchaseVo: PurchaseVo
) : IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.SAMSUNG_GALAXYSTORE, product, GalaxyStore.market.receiptLevel) {

    override val hiveiapReceipt: String = purchaseVo.jsonString ?: ""

    override val purchaseLog: JSONObject = JSONObject()
        .put("purchase_id", purchaseVo.purchaseId)
        .put("market_pid", product.marketPid)

    /**
     * Empty when Samsung gives no purchase id. The same id also goes into purchaseLog.
     */
    override val uniqueId: String = purchaseVo.purchaseId ?: ""

    override val bypassInfo: String = setBypassInfo()
}

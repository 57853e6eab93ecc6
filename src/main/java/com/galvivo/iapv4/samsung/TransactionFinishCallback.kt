/*
 * Turns an (ErrorVo, OwnedProductVo?) result, the same shape GalaxyStoreHelper.consumeItem
 * reports, into a ResultAPI and an optional receipt, and forwards both to
 * IAPV4Impl.onTransactionFinish with the caller's listener.
 */
package com.galvivo.iapv4.samsung

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.iapv4.IAPV4Impl
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.samsung.android.sdk.iap.lib.vo.ErrorVo
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo

internal class TransactionFinishCallback(
    private val marketPid: String,
    private val listener: IAPV4.IAPV4TransactionFinishListener
) : (ErrorVo, OwnedProductVo?) -> Unit {
    override fun invoke(error: ErrorVo, vo: OwnedProductVo?) {
        var result: ResultAPI
        var receipt: GalaxyStoreReceipt? = null

        // Success needs a no-error code and a returned item; either one missing takes the failure
        // path.
        if (error.errorCode == IapHelper.IAP_ERROR_NONE && vo != null) {
            val pv: IAPV4.IAPV4Product? = GalaxyStore.getProductInfo(vo.itemId)
            // If the item id has no product info in GalaxyStore, the result is still a success but
            // the receipt stays null.
            if (null != pv) {
                // The owned item's JSON is reparsed as a PurchaseVo to build the receipt.
                receipt = GalaxyStoreReceipt(pv, PurchaseVo(vo.jsonString))
            }
            result = ResultAPI()
        } else {
            // Any failure, including a null item with a no-error code, is reported as a missing
            // owned purchase for marketPid, with the ErrorVo dump appended.
            result = ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.IAPV4FinishMarketPidEmpty,
                "[HiveIAP] GalaxyStore transactionFinish - not owned purchase item($marketPid) : ${error.dump()}"
            )
        }

        // Reached once per invocation on both paths, so the listener is always notified.
        IAPV4Impl.onTransactionFinish(result, marketPid, receipt, listener)
    }
}

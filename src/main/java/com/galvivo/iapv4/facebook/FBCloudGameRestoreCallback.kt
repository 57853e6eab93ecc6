/*
 * Implements the function type that FBCloudGameHelper.getPurchases takes. It turns each owned
 * purchase into an FBCloudGameReceipt by looking up its product ID in FBCloudGame.getProductInfo
 * and FBCloudGame.fbCloudGameProducts. It reports SUCCESS with a count, RESTORE_NOT_OWNED or
 * RESPONSE_FAIL, then clears FBCloudGame.isRestoring and calls IAPV4Impl.onRestoreFinish.
 */
package com.galvivo.iapv4.facebook

import com.facebook.FacebookRequestError
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.IAPV4Impl

internal class FBCloudGameRestoreCallback(
    private val listener: IAPV4.IAPV4RestoreListener,
) : (
    Boolean,
    FacebookRequestError?,
    ArrayList<FBCloudGamePurchase>?,
) -> Unit {
    
    override fun invoke(
        success: Boolean,
        error: FacebookRequestError?,
        purchases: ArrayList<FBCloudGamePurchase>?,
    ) {
        val resultAPI: ResultAPI
        var receipts: ArrayList<IAPV4.IAPV4Receipt>? = null
        
        if (success) {
            if(purchases != null && purchases.isNotEmpty()) {
                receipts = arrayListOf()
                purchases.forEach { purchase ->
                    val gameProduct = FBCloudGame.getProductInfo(purchase.productID)
                    // The as? cast yields null when the stored value is missing or is not an
                    // FBCloudGameProduct, and that purchase is then skipped as unknown.
                    val marketProduct = FBCloudGame.fbCloudGameProducts[purchase.productID] as? FBCloudGameProduct
                    if(gameProduct == null || marketProduct == null) {
                        LoggerImpl.e("[HiveIAP] FBCloudGame restored but unknown product: (${purchase.productID}, $gameProduct, $marketProduct)")
                    } else {
                        receipts.add(FBCloudGameReceipt(gameProduct, marketProduct, purchase))
                    }
                }
                // Example: with 3 purchases of which 1 is unknown, 2 receipts are built and the
                // result is SUCCESS with count 2. If all are unknown, the result is not owned with
                // an empty receipt list.
                if(receipts.isEmpty()) {
                    LoggerImpl.i("[HiveIAP] FBCloudGame restore not owned.")
                    resultAPI = ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] FBCloudGame restore not owned.")
                } else {
                    val message = "[HiveIAP] FBCloudGame restore owned. count: ${receipts.size}"
                    LoggerImpl.i(message)
                    resultAPI = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, message)
                }
            } else {
                // A null or empty list is also not owned, but receipts stays null and no message
                // is given.
                resultAPI = ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore)
            }
        } else {
            // On failure receipts stays null and the error's text goes into the message.
            val message = "[HiveIAP] FBCloudGame restore failed.\n error: $error"
            resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailToRestore, message)
            LoggerImpl.w(message)
        }
        FBCloudGame.isRestoring = false
        IAPV4Impl.onRestoreFinish(resultAPI, receipts, listener)
    }
}

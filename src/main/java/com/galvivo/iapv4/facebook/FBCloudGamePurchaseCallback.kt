/*
 * Implements the (Boolean, FacebookRequestError?, FBCloudGamePurchase?) -> Unit type that
 * FBCloudGameHelper.purchase takes, so an instance can be passed directly as that callback. It
 * maps the outcome to a ResultAPI and builds an FBCloudGameReceipt only on success with a purchase
 * present. The receipt uses the game and market products captured at construction. It then clears
 * FBCloudGame.isPurchasing and hands the result, receipt and listener to
 * IAPV4Impl.onPurchaseFinish.
 */
package com.galvivo.iapv4.facebook

import com.facebook.FacebookRequestError
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.IAPV4Impl

internal class FBCloudGamePurchaseCallback(
    private val listener: IAPV4.IAPV4PurchaseListener,
    private val gameProduct: IAPV4.IAPV4Product,
    private val marketProduct: FBCloudGameProduct,
) : (
    Boolean,
    FacebookRequestError?,
    FBCloudGamePurchase?,
) -> Unit {
    
    override fun invoke(
        success: Boolean,
        error: FacebookRequestError?,
        purchase: FBCloudGamePurchase?,
    ) {
        val resultAPI: ResultAPI
        var receipt: FBCloudGameReceipt? = null
        
        if (success) {
            // A success flag with no purchase is reported as a payment failure, and receipt stays
            // null.
            if (purchase != null) {
                receipt = FBCloudGameReceipt(gameProduct, marketProduct, purchase)
                resultAPI = ResultAPI()
            } else {
                LoggerImpl.w("[HiveIAP] FBCloudGame Purchase success but store sdk error. FBCloudGamePurchase not exist.")
                resultAPI =
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4FailPayment,
                        "[HiveIAP] FBCloudGame Purchase success but store sdk error. FBCloudGamePurchase not exist."
                    )
            }
        } else {
            // The failure branch is chosen by errorCode alone: 2581003 maps to NETWORK, 2581004 to
            // CANCELED and 2581006 to INVALID_PARAM. Any other code, or a null error, gives
            // RESPONSE_FAIL. For example, errorCode 2581004 yields IAPV4CancelPayment and is
            // logged at debug level, not as a warning.
            if (error?.errorCode == 2581003) {
                resultAPI =
                    ResultAPI(
                        ResultAPI.NETWORK,
                        ResultAPI.Code.IAPV4NetworkError,
                        "[HiveIAP] FBCloudGame purchase network failed."
                    )
                LoggerImpl.w("[HiveIAP] FBCloudGame purchase network failed.")
            } else if (error?.errorCode == 2581004) {
                resultAPI =
                    ResultAPI(
                        ResultAPI.CANCELED,
                        ResultAPI.Code.IAPV4CancelPayment,
                        "[HiveIAP] FBCloudGame purchase user canceled."
                    )
                LoggerImpl.d("[HiveIAP] FBCloudGame purchase user canceled.")
            } else if (error?.errorCode == 2581006) {
                resultAPI =
                    ResultAPI(
                        ResultAPI.INVALID_PARAM,
                        ResultAPI.Code.IAPV4FailPayment,
                        "[HiveIAP] FBCloudGame purchase invalid param.\nerror: $error"
                    )
                LoggerImpl.w("[HiveIAP] FBCloudGame purchase invalid param.\nerror: $error")
            } else {
                resultAPI =
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4FailPayment,
                        "[HiveIAP] FBCloudGame purchase failed.\nerror: $error"
                    )
                LoggerImpl.w("[HiveIAP] FBCloudGame purchase failed.\nerror: $error")
            }
        }
        // Reset on every path, success or failure, before the result is handed on.
        FBCloudGame.isPurchasing = false
        IAPV4Impl.onPurchaseFinish(resultAPI, receipt, listener)
    }
}

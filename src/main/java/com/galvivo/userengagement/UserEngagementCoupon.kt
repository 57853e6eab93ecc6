/*
 * Sends the coupon id with the app id and the current account's did, vid and vid type. In the
 * request's callback it maps the response to a ResultAPI, then hands that result and the
 * response's content object to the listener.
 */
package com.galvivo.userengagement

import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.promotionv2.Coupon
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import org.json.JSONObject

/** Uses up a coupon of an engagement link for the signed-in account. */
class UserEngagementCoupon(private val couponId: String, private val listener: CouponListener) {

    fun interface CouponListener {
        fun onCoupon(result: ResultAPI, resultJson: JSONObject?)
    }

    fun consume() {
        val account = HiveLifecycle.getAccount()
        val protocol = Protocol<Coupon>()
        protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
        protocol.setParam(HiveKeys.KEY_did, account.did)
        protocol.setParam(HiveKeys.KEY_vid, account.vid)
        protocol.setParam(HiveKeys.KEY_vid_type, account.vidType)
        protocol.setParam("coupon_id", couponId)
        protocol.request { coupon ->
            val response = coupon.response
            // A transport failure is checked before a server-side failure, so a failed request
            // reports a network error and never the server message.
            val result = when {
                response.result.isFailure() -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError)
                response.isFailure() -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionServerResponseError, response.resultMessage)
                else -> ResultAPI()
            }
            LoggerImpl.d("[UserEngagementCoupon] $couponId : $result")
            // The content object is passed on failure too, so the listener must look at the result
            // first.
            listener.onCoupon(result, response.contentJSONObject)
        }
    }
}

/*
 * Turns a badge response into a list of PromotionBadge entries and hands it to the optional
 * listener. Two failure checks run first: the request result, then the response itself. Either one
 * reports an error ResultAPI with a null list and stops. On success each JSON entry of the badge
 * array is filtered and mapped, and the finished list, possibly empty, goes to the listener
 * through the main looper.
 */
package com.galvivo.promotion

import android.os.Handler
import android.os.Looper
import com.prilerex.hiveprotocol.promotionv2.Badge
import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionBadge
import com.galvivo.Promotion.PromotionBadgeInfoListener
import com.galvivo.Promotion.PromotionBadgeTarget
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class BadgeInfoCallback(private val fApiName: String, private val listener: PromotionBadgeInfoListener?) :
    Function1<Badge, Unit> {
    override fun invoke(badge: Badge) {
        val list: ArrayList<PromotionBadge> = arrayListOf()
        // This runs before the response check, so a request failure is reported as a network error
        // and not as a server response error; both failure paths call the listener on the current
        // thread.
        if (badge.response.result.isFailure()) {
            LoggerImpl.w("[Promotion::getBadgeInfo] request failed")
            LoggerImpl.apiCallbackLog(
                Promotion.TAG,
                fApiName,
                badge.response.result.toString())
            listener?.onReceiveInfo(
                ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError),
                null
            )
            return
        }

        if (badge.response.isFailure()) {
            LoggerImpl.w("[Promotion::getBadgeInfo] response failed")
            val result = ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.PromotionServerResponseError,
                badge.response.toString()
            )
            LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
            listener?.onReceiveInfo(
                result,
                null
            )
            return
        }

        LoggerImpl.i("[Promotion::getBadgeInfo] success")
        with(badge.response.badgeJsonArray) {
            // A null or empty array is not an error; the listener still gets the success result
            // with an empty list.
            if (this != null && length() > 0) {
                for (i in 0 until length()) {
                    val json = optJSONObject(i)
                    json?.run {
                        // optString gives an empty string for a missing key, so a missing or
                        // unknown target maps to null and the entry is dropped.
                        val target: PromotionBadgeTarget? = when (optString("target")) {
                            "notice" -> PromotionBadgeTarget.NOTICE
                            "customview" -> PromotionBadgeTarget.CUSTOMVIEW
                            "customboard" -> PromotionBadgeTarget.CUSTOMBOARD
                            "news" -> PromotionBadgeTarget.NEWS
                            else -> null
                        }
                        val contentsKey: String? = optString("contentsKey").run {
                            if (isNullOrBlank()) null else this
                        }

                        // An entry is kept only when target, contentsKey and badgeType are all
                        // present and non-blank; for example target news, contentsKey k1 and a
                        // blank badgeType is skipped.
                        if (target != null && contentsKey != null) {
                            val badgeType: String? = optString("badgeType").run {
                                if (isNullOrBlank()) null else this
                            }
                            if (badgeType != null) {
                                list.add(PromotionBadge(target, contentsKey, badgeType))
                            }
                        }
                    }
                }
            }
        }

        // Only this success path posts to the main looper, so the listener reads the list after
        // this method has returned.
        ResultAPI().run {
            LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, toString())
            Handler(Looper.getMainLooper()).post { listener?.onReceiveInfo(this, list) }
        }
    }

}

/*
 * Launches a WeChat Pay request from payment parameters carried in a Uri and reports the outcome
 * to an OnWXPayListener as JSON. purchaseLebiOnWechat stores the listener, order id and svc value
 * in this singleton's fields, signs a PayReq with HMAC-SHA256 using wechatPaymentKey, and sends it
 * through one cached IWXAPI. The result arrives later, when the host passes an intent to
 * onActivityCreated or onActivityNewIntent; their handler maps the response code to success,
 * cancel or fail. Every outcome ends in resetOrder, so only one purchase is tracked at a time, and
 * a second call overwrites the state of the first.
 */
package com.galvivo.iapv4.lebi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.wechat.WXPayConstants
import com.galvivo.iapv4.wechat.WXPayUtil
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Resource
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.util.TreeMap

import org.json.JSONException
import org.json.JSONObject

object LebiOnWXPay {
    /**
     * Each callback receives a JSON object, or null if building it threw. Fail payloads carry
     * errCode as the string "-1", while success and cancel payloads carry the SDK's numeric code.
     */
    interface OnWXPayListener {
        fun onPurchaseSuccess(data:JSONObject?)
        fun onPurchaseCancel(data:JSONObject?)
        fun onPurchaseFail(data:JSONObject?)
    }

    /**
     * The order id and svc value from the Uri are copied into every callback payload, svc under
     * the key "isSvc". purchaseLebiOnWechat sets them and resetOrder clears them.
     */
    private var mOrderId:String? = null
    private var mSvc:String? = null
    private var mOnWXPayListener:OnWXPayListener? = null
    /**
     * Clearing the listener means that a later or repeated response finds no listener and triggers
     * no callback.
     */
    private fun resetOrder() {
        mOnWXPayListener = null
        mOrderId = null
        mSvc = null
    }

    var wechatAppId:String = ""
        get() {
            if(field.isBlank()) {
                HiveLifecycle.getHiveConfigProviders()?.let {
                    try {
                        val iterator: Iterator<String> = it.keys()
                        while (iterator.hasNext()) {
                            val key = iterator.next()
                            if (key.equals("wechat", ignoreCase = true)) {
                                field = it.getJSONObject(key).optString("@id", "") ?: ""
                            }
                        }
                    } catch (_:Exception) {}
                }

                if(field.isBlank()) {
                    try { field = Resource.getString("wechat_appid") ?: "" } catch (_:Exception) {}
                }
            }

            return field
        }

    var wechatPaymentKey:String = ""
        get() {
            if(field.isBlank()) {
                field = Configuration.wechatPaymentKey.let { if (it.isBlank()) null else it } ?: ""

                if(field.isBlank()) {
                    HiveLifecycle.getHiveConfigProviders()?.let {
                        try {
                            val iterator: Iterator<String> = it.keys()
                            while (iterator.hasNext()) {
                                val key = iterator.next()
                                if (key.equals("wechat", ignoreCase = true)) {
                                    field = it.getJSONObject(key).optString("@paymentKey", "") ?: ""
                                }
                            }
                        } catch (_: Exception) {
                        }
                    }
                }

                if(field.isBlank()) {
                    try { field = Resource.getString("wechat_key") ?: "" } catch (_:Exception) {}
                }
            }

            return field
        }

    /**
     * Passes a null appid, so registration falls back to wechatAppId, but only when no instance is
     * cached yet.
     */
    fun getIWXAPI(activity:Activity?):IWXAPI {
        return getIWXAPI(activity, null)
    }

    private var mIWXAPI:IWXAPI? = null
    /**
     * The IWXAPI is created once and reused for every later call, so the context and appid only
     * matter on the first call. A null context falls back to HiveCoreInitProvider.initContext.
     * createWXAPI gets the raw appid, which may be null, while registerApp falls back to
     * wechatAppId.
     */
    fun getIWXAPI(context:Context?, appid:String?):IWXAPI {
        return mIWXAPI ?: WXAPIFactory.createWXAPI(context ?: HiveCoreInitProvider.initContext, appid).also { api ->
            api.registerApp(appid ?: wechatAppId)
            mIWXAPI = api
        }
    }
    fun isWechatAppInstalled(context:Context) = getIWXAPI(context, wechatAppId).isWXAppInstalled

    /**
     * The failure payload is built from the stored order state, so resetOrder must stay after the
     * callback. The listener passed in is used, and the reset still runs when that listener is
     * null.
     */
    internal fun callOnPurchaseFailBack(onWXPayListener: OnWXPayListener?) {
        onWXPayListener?.let {
            val json = try { JSONObject().apply {
                put("errCode", "-1")
                put("appId", wechatAppId)
                put("orderId", mOrderId)
                put("isSvc", mSvc)
            } } catch (exception:JSONException) {
                exception.printStackTrace()
                null
            }

            it.onPurchaseFail(json)
        }
        resetOrder()
    }

    /**
     * Takes partnerid, prepay_id and package from the Uri, but the request gets a freshly
     * generated nonce, its own timestamp and a signature computed locally.
     */
    fun purchaseLebiOnWechat(activity: Activity, uri: Uri, listener: OnWXPayListener) {
        mOnWXPayListener = listener

        val partnerid = uri.getQueryParameter("partnerid")
        val prepayId = uri.getQueryParameter("prepay_id")
        val packageValue = uri.getQueryParameter("package")
        // A non-numeric cash or money value throws NumberFormatException out of this method after
        // the listener has been stored and before any callback.
        val cash = Integer.valueOf(uri.getQueryParameter("cash") ?: "0")
        val money = Integer.valueOf(uri.getQueryParameter("money") ?: "0")

        val orderId = uri.getQueryParameter("orderid")

        val timeStamp = uri.getQueryParameter("timestamp")
        val signature = uri.getQueryParameter("sign")
        val nonceStr = uri.getQueryParameter("nonce_str")
        val svc = uri.getQueryParameter("svc")

        // These are stored before any early exit so that fail callbacks can include them.
        mOrderId = orderId
        mSvc = svc

        val iwxapi = getIWXAPI(activity, wechatAppId)
        if(iwxapi.isWXAppInstalled) {
            val request = PayReq()
            request.appId = wechatAppId
            request.nonceStr = WXPayUtil.generateNonceStr()
            // Makes sure there is exactly one "Sign=" prefix: "WXPay" becomes "Sign=WXPay", and
            // "Sign=WXPay" stays unchanged. A missing package parameter gives "Sign=null".
            request.packageValue = (if((packageValue?.startsWith("Sign=") == true)) "" else "Sign=") + packageValue
            request.partnerId = partnerid
            request.prepayId = prepayId
            // Adds 28800 to WXPayUtil.getCurrentTimestamp and keeps the first 10 characters of the
            // decimal string. For example, 1000000000 becomes "1000028800".
            request.timeStamp = (WXPayUtil.getCurrentTimestamp() + 28800L).toString().substring(0, 10)

            WXPayUtil.getCurrentTimestamp().let {
                (it + 28800000L).toString()
                ((it + 28800L).toString())

                // The TreeMap keeps the keys sorted, which fixes the order of the signature input.
                // The map is built from fields already set on the request, so changing any of
                // those fields later would no longer match request.sign.
                val wxPayKeyInfoMap: Map<String, String> = TreeMap<String, String>().apply {
                    put("appid", request.appId)
                    put("noncestr", request.nonceStr)
                    put("package", request.packageValue)
                    put("partnerid", request.partnerId)
                    put("prepayid", request.prepayId)
                    put("timestamp", request.timeStamp)
                }

                // If signing fails, nothing is sent: the listener gets a fail callback and the
                // order is cleared.
                try {
                    request.sign = WXPayUtil.generateSignature(wxPayKeyInfoMap, wechatPaymentKey, WXPayConstants.SignType.HMACSHA256)
                } catch (exception:Exception) {
                    exception.printStackTrace()
                    callOnPurchaseFailBack(mOnWXPayListener)
                    return
                }
                // The checkArgs result is only logged. A false result does not stop the request
                // from being sent.
                LoggerImpl.d("request.checkArgs() : ${request.checkArgs()}")

                // The request is sent only when the installed app reports a support level at or
                // above this threshold; below it the purchase fails at once.
                if (iwxapi.getWXAppSupportAPI() >= 570425345) {
                    // WXPayEntryActivity receives the order id before the request is sent. A
                    // missing orderid skips this step.
                    orderId?.let { WXPayEntryActivity.setOrderId(it) }
                    // A false result fails the purchase immediately. A true result means the
                    // outcome arrives later through mIWXAPIPayHandler.
                    val isSuccess = iwxapi.sendReq(request)
                    if(!isSuccess) {
                        callOnPurchaseFailBack(mOnWXPayListener)
                    }
                } else {
                    callOnPurchaseFailBack(mOnWXPayListener)
                }
            }
        } else {
            callOnPurchaseFailBack(mOnWXPayListener)
        }
    }

    /**
     * Reuses the cached IWXAPI, or creates one with the init context if none exists yet, and
     * routes any WeChat response in the intent to mIWXAPIPayHandler.
     */
    fun onActivityNewIntent(intent: Intent) {
        LoggerImpl.d("WeChat", "WeChatImpl : onActivityNewIntent")
        getIWXAPI(activity = null).let {
            val handleResult = it.handleIntent(intent, mIWXAPIPayHandler)
            LoggerImpl.d("WeChat", "mIWXAPI.handleIntent : $handleResult")
        }
    }

    /**
     * Passes the activity's launch intent to the same handler; this is the path taken when the
     * response starts a new activity.
     */
    fun onActivityCreated(activity: Activity) {
        LoggerImpl.d("WeChat", "WeChatImpl : onActivityCreated")
        getIWXAPI(activity).let {
            val handleResult = it.handleIntent(activity.intent, mIWXAPIPayHandler)
            LoggerImpl.d("WeChat", "mIWXAPI.handleIntent : $handleResult")
        }
    }

    /**
     * onReq only logs. onResp turns a PayResp into exactly one listener call and clears the order,
     * and any other response type counts as a failure.
     */
    private val mIWXAPIPayHandler:IWXAPIEventHandler = object : IWXAPIEventHandler {
        override fun onReq(baseReq: BaseReq) {
            LoggerImpl.d("WeChat", "mIXAPIPayHandler : onReq!")
        }

        override fun onResp(baseResp: BaseResp) {
            LoggerImpl.d("WeChat", "mIXAPIPayHandler : onResp!")

            if(baseResp is PayResp) {
                val payResp = """
                    :: errCode     : ${baseResp.errCode}
                    :: errStr      : ${baseResp.errStr}
                    :: transaction : ${baseResp.transaction}
                    :: openId      : ${baseResp.openId}  
                """.trimIndent()
                LoggerImpl.iL("WeChat", payResp)
                LoggerImpl.iR("WeChat", ":: errCode     :\n" +
                        ":: errStr      :\n" +
                        ":: transaction :\n" +
                        ":: openId      :")

                // Only ERR_OK and ERR_USER_CANCEL get a payload with the response's details. Every
                // other code goes to callOnPurchaseFailBack, whose payload has errCode "-1" and no
                // errStr.
                when (baseResp.errCode) {
                    BaseResp.ErrCode.ERR_OK -> {
                        // If building the JSON throws, the listener still gets called, with null.
                        val json = try {
                            JSONObject().apply {
                                put("errCode", baseResp.errCode) // 0
                                put("errStr", baseResp.errStr)
                                put("transcation", baseResp.transaction)
                                put("openId", baseResp.openId)
                                put("appId", wechatAppId)
                                put("orderId", mOrderId)
                                put("isSvc", mSvc)
                            }
                        } catch (exception:Exception) {
                            LoggerImpl.w("WeChat", ":: generating jsonData exception : ")
                            exception.printStackTrace()
                            null
                        }
                        mOnWXPayListener?.onPurchaseSuccess(json)
                        resetOrder()
                    }
                    BaseResp.ErrCode.ERR_USER_CANCEL -> {
                        val json = try {
                            JSONObject().apply {
                                put("errCode", baseResp.errCode) // -2
                                put("errStr", baseResp.errStr)
                                put("transcation", baseResp.transaction)
                                put("openId", baseResp.openId)
                                put("appId", wechatAppId)
                                put("orderId", mOrderId)
                                put("isSvc", mSvc)
                            }
                        } catch (exception:Exception) {
                            LoggerImpl.w("WeChat", ":: generating jsonData exception : ")
                            exception.printStackTrace()
                            null
                        }

                        mOnWXPayListener?.onPurchaseCancel(json)
                        resetOrder()
                    }
                    else -> { callOnPurchaseFailBack(mOnWXPayListener) }
                }
            }
            else {
                callOnPurchaseFailBack(mOnWXPayListener)
            }
        }
    }
}

package com.galvivo.iapv4.lebi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.analytics.logger.LoggerImpl

/**
 * The activity WeChat opens with the result of a payment; it hands the result to LebiOnWXPay and
 * closes.
 */
class WXPayEntryActivity : Activity() {
    companion object {
        /**
         * Kept in the companion, so it outlives each activity instance; here it is only logged.
         */
        private var currentOrderId: String? = null

        /** The order the next payment result belongs to. */
        @JvmStatic
        fun setOrderId(orderId: String) {
            currentOrderId = orderId
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LoggerImpl.d("[HiveIAP] WXPayEntryActivity order: $currentOrderId")
        LebiOnWXPay.onActivityCreated(this)
        // Both entry paths finish at once, so the activity never stays on screen after handing the
        // result over.
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent() return this latest result rather than the one the activity
        // was created with.
        setIntent(intent)
        LebiOnWXPay.onActivityNewIntent(intent)
        finish()
    }
}

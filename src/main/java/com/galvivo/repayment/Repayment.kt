package com.galvivo.repayment

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.galvivo.ResultAPI
import com.galvivo.ui.Resource
import com.galvivo.ui.dialog.HiveDefaultPopupDialog

/**
 * Shown at sign-in when the server reports the account as a refund user: tells the player that
 * refunded purchases are to be repaid, and answers RefundUser once the notice is closed.
 */
class Repayment(private val activity: Activity) {
    fun show(callback: (ResultAPI) -> Unit) {
        // The dialog is built on the main looper, so show may be called from any thread.
        Handler(Looper.getMainLooper()).post {
            HiveDefaultPopupDialog.Builder(activity).apply {
                setTitle(Resource.getString("hive_repayment_title") ?: "")
                setMessage(Resource.getString("hive_repayment_message") ?: "")
                // The button does nothing itself; the answer comes from the dismiss listener, so
                // any way of closing the dialog answers once.
                setMainButton(Resource.getString("hive_repayment_button") ?: "") {}
                setDismissListener {
                    // The result is a success that still carries the RefundUser code.
                    callback(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.RefundUser, "refunded purchases to repay"))
                }
            }.create().show()
        }
    }
}

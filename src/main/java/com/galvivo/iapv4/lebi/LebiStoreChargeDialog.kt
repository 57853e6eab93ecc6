/*
 * Wraps a two-button popup that shows the user's balance and reports, once the dialog closes,
 * whether the charge button was pressed. The buttons only set isCharge and the dismiss listener
 * reads it, so a dismissal after the sub button, or before any button, reports onCancel.
 */
package com.galvivo.iapv4.lebi

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.galvivo.ui.Configuration
import com.galvivo.ui.Resource
import com.galvivo.ui.dialog.HiveDefaultPopupDialog

class LebiStoreChargeDialog(
    context: Context,
    balance:Int,
    listener: LebiChargeListener?
) {

    interface LebiChargeListener {
        fun onCharge()
        fun onCancel()
    }

    private val lebiChargeDialog:HiveDefaultPopupDialog
    private var isShowing = false
    private var isCharge = false

    /**
     * show is posted to the main looper and so runs asynchronously. isShowing can still return
     * false right after show returns.
     */
    fun show() {
        Handler(Looper.getMainLooper()).post { lebiChargeDialog.show() }
    }

    fun isShowing() = lebiChargeDialog.isShowing
    fun dismiss() { lebiChargeDialog.dismiss() }

    /**
     * These fall back to "" when a resource is missing. They must stay above the init block, which
     * reads them when building the dialog.
     */
    private var textTitle = Resource.getString("hive_lebistore_charge_dialog_title") ?: ""
    private var textMessage = Resource.getString("hive_lebistore_charge_dialog_message") ?: ""
    private var textBtnLeft = Resource.getString("hive_lebistore_charge_dialog_btn_left") ?: ""
    private var textBtnRight = Resource.getString("hive_lebistore_charge_dialog_btn_right") ?: ""

    init {
        var messageColor = ""
        var valueColor = ""

        // The light theme gets one pair of colors, and every other theme gets the darker pair.
        if(Configuration.getHiveTheme() == Configuration.HiveTheme.hiveLight) {
            messageColor = "#627793"
            valueColor = "#E21212"
        } else {
            messageColor = "#828FAB"
            valueColor = "#F25A5A"
        }

        // The balance follows the message text in the value color; for example, a balance of 120
        // appears as a red "120" in the light theme.
        val message = "<font color=\"$messageColor\">$textMessage</font><font color=\"$valueColor\">$balance<font>"
        lebiChargeDialog = HiveDefaultPopupDialog.Builder(context).apply {
            setTitle(textTitle)
            setHtmlMessage(message)
            setSubButton(textBtnLeft) { isCharge = false }
            setMainButton(textBtnRight) { isCharge = true }
            setDismissListener {
                if(isCharge) listener?.onCharge()
                else listener?.onCancel()
            }
        }.create()
    }
}

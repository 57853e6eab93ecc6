/*
 * Adds HTML messages and a dismiss listener to the SDK popup's builder; create builds this
 * subclass and then loads the layout before wiring buttons, the same order as the base builder.
 */
package com.galvivo.ui.dialog

import android.content.Context
import android.content.DialogInterface
import android.text.Html

/** The SDK's plain popup, with an HTML message and a dismiss listener. */
class HiveDefaultPopupDialog(params: HivePopupDialogParams) : HivePopupDialog(params) {

    class Builder(context: Context) : HivePopupDialog.Builder(context) {
        /**
         * Html.fromHtml with a flags argument needs API level 24 or higher.
         */
        fun setHtmlMessage(html: String) = apply { setMessage(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)) }

        fun setDismissListener(listener: DialogInterface.OnDismissListener) = apply {
            hivePopupDialogParams!!.dismissListener = listener
        }

        override fun create(): HiveDefaultPopupDialog = HiveDefaultPopupDialog(hivePopupDialogParams!!).apply {
            hivePopupDialogLoadLayout(hivePopupDialogParams!!)
            hivePopupDialogButtonSetting(hivePopupDialogParams!!)
        }
    }
}

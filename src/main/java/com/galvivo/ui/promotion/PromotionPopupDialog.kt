package com.galvivo.ui.promotion

import android.content.Context
import com.galvivo.ui.dialog.HivePopupDialog

/** The promotion's message popup (the exit popup): the SDK popup with a title and up to three buttons. */
class PromotionPopupDialog(params: HivePopupDialogParams) : HivePopupDialog(params) {

    class Builder(context: Context) : HivePopupDialog.Builder(context) {
        /**
         * Builds this type; the popup gets the same layout and button setup as the base builder.
         */
        override fun create(): PromotionPopupDialog = PromotionPopupDialog(hivePopupDialogParams!!).apply {
            hivePopupDialogLoadLayout(hivePopupDialogParams!!)
            hivePopupDialogButtonSetting(hivePopupDialogParams!!)
        }
    }
}

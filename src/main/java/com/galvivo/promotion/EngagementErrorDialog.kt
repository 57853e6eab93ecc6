/*
 * Wraps a default popup that shows a fixed error message with one labelled button, and reports
 * every way of closing it to a single listener callback.
 */
package com.galvivo.promotion

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.galvivo.ui.Resource
import com.galvivo.ui.dialog.HiveDefaultPopupDialog

class EngagementErrorDialog(
    context: Context,
    listener: EngagementErrorDialogListener?
) {
    private var textMessage: String = ""
    private var closeMessage: String = ""

    interface EngagementErrorDialogListener {
        fun onClose()
    }

    /**
     * Keep this above the dialog property: Kotlin runs initializers in declaration order, and
     * moving it below would build the dialog with empty strings.
     */
    init {
        textMessage = Resource.getString("hive_promotion_ue_errordialog_message") ?: ""
        closeMessage = Resource.getString("hive_permission_ok") ?: ""
    }

    private val engagementErrorDialog = with(HiveDefaultPopupDialog.Builder(context)) {
        setMessage(textMessage)
        // The close button, main button and dismiss listener each call onClose, so the listener
        // cannot tell which of them closed the dialog.
        setCloseButton("") {
            listener?.onClose()
        }
        setMainButton(closeMessage) {
            listener?.onClose()
        }
        setDismissListener {
            listener?.onClose()
        }
        this
    }.create()

    /**
     * Returns whether the show was queued on the main looper, not whether the dialog appeared.
     */
    fun show(): Boolean {
        return Handler(Looper.getMainLooper()).post {
            engagementErrorDialog.show()
        }
    }

    fun dismiss() {
        engagementErrorDialog.dismiss()
    }
}

/*
 * Builds a popup from a params object. Builder setters fill HivePopupDialogParams, and create
 * makes the dialog and then calls hivePopupDialogLoadLayout before hivePopupDialogButtonSetting,
 * because the second method finds views that exist only after setContentView. Subclasses override
 * create to build their own type with the same two calls, or override those methods. Views and the
 * layout are looked up by name through Resource.
 */
package com.galvivo.ui.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.TextView
import com.galvivo.ui.Resource
import com.galvivo.ui.view.HiveAnimationButton

/**
 * The SDK's popup: a title, a message, up to two buttons (sub and main) and a close button, in the
 * layout "hive_default_popup". Every button runs its listener and then closes the popup. Subclasses
 * change the layout or the button handling.
 */
open class HivePopupDialog(params: HivePopupDialogParams) : Dialog(params.context) {

    /**
     * Android requires requestWindowFeature to run before content is set, so it belongs in init,
     * ahead of the layout that create loads. The transparent window background lets only the
     * layout's own shape show.
     */
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Texts and visibility are read once during setup, but the button lambdas read the listener
     * fields when clicked, so a listener changed after create still takes effect.
     */
    class HivePopupDialogParams(val context: Context) {
        enum class NativeDialogType {
            DEFAULT,
            BLACKLIST
        }

        var title: String? = null
        var message: CharSequence? = null
        var subButtonText: String? = null
        var mainButtonText: String? = null
        var subButtonListener: View.OnClickListener? = null
        var mainButtonListener: View.OnClickListener? = null
        var closeButtonListener: View.OnClickListener? = null
        var cancelListener: DialogInterface.OnCancelListener? = null
        var dismissListener: DialogInterface.OnDismissListener? = null
        var dialogType = NativeDialogType.DEFAULT

        /** Seconds left before the popup closes by itself (used by timed popups). */
        var remainingTime: Int = 0

        private var closeTime: Long = 0

        /** When the popup closes by itself, on the elapsed-realtime clock, in milliseconds. */
        val dialogCloseTime: Long
            get() = closeTime

        fun setDialogCloseTime(time: Long) {
            closeTime = time
        }
    }

    open class Builder(context: Context) {
        /**
         * Created with the builder; the params getter and subclasses unwrap it with !!.
         */
        var hivePopupDialogParams: HivePopupDialogParams? = HivePopupDialogParams(context)

        private val params: HivePopupDialogParams
            get() = hivePopupDialogParams!!

        fun setTitle(title: String?) = apply { params.title = title }

        fun setMessage(message: CharSequence?) = apply { params.message = message }

        fun setDialogType(type: HivePopupDialogParams.NativeDialogType) = apply { params.dialogType = type }

        fun setSubButton(text: String?, listener: View.OnClickListener?) = apply {
            params.subButtonText = text
            params.subButtonListener = listener
        }

        fun setMainButton(text: String?, listener: View.OnClickListener?) = apply {
            params.mainButtonText = text
            params.mainButtonListener = listener
        }

        /** The close button shows only when it has a listener. */
        fun setCloseButton(text: String?, listener: View.OnClickListener?) = apply {
            params.closeButtonListener = listener
        }

        /**
         * The layout must be loaded before the buttons are set, because button setup finds views
         * inside it.
         */
        open fun create(): HivePopupDialog = HivePopupDialog(params).apply {
            hivePopupDialogLoadLayout(params)
            hivePopupDialogButtonSetting(params)
        }
    }

    private fun view(P: HivePopupDialogParams, name: String): View = findViewById(Resource.getViewId(P.context, name))

    /** Loads the layout and shows only the buttons that have text. */
    open fun hivePopupDialogLoadLayout(P: HivePopupDialogParams) {
        setContentView(Resource.getLayoutId(P.context, "hive_default_popup"))
        // A button shows only when its text is non-empty, and the space between them only when
        // both show. For example, sub null and main "OK" gives sub GONE, main VISIBLE and space
        // GONE.
        view(P, "popup_button_sub_button").visibility = if (P.subButtonText.isNullOrEmpty()) View.GONE else View.VISIBLE
        view(P, "popup_button_main_button").visibility = if (P.mainButtonText.isNullOrEmpty()) View.GONE else View.VISIBLE
        view(P, "popup_button_space").visibility =
            if (P.subButtonText.isNullOrEmpty() || P.mainButtonText.isNullOrEmpty()) View.GONE else View.VISIBLE
        // The timer is always hidden here, whatever remainingTime holds.
        view(P, "hive_default_popup_dialog_timer").visibility = View.GONE
    }

    /** Fills in the texts and connects the buttons. */
    open fun hivePopupDialogButtonSetting(P: HivePopupDialogParams) {
        (view(P, "hive_default_popup_dialog_title") as TextView).apply {
            // Title and message hide on blank text, while buttons only hide on empty text, so a
            // title " " is hidden but a button " " still shows.
            if (P.title.isNullOrBlank()) visibility = View.GONE else text = P.title
        }
        (view(P, "hive_default_popup_dialog_message") as TextView).apply {
            if (P.message.isNullOrBlank()) visibility = View.GONE else text = P.message
        }
        (view(P, "hive_default_popup_dialog_sub_button") as TextView).apply {
            text = P.subButtonText
            // The listener runs before dismiss, and the button dismisses the popup even with no
            // listener.
            setOnClickListener { P.subButtonListener?.onClick(it); dismiss() }
        }
        (view(P, "hive_default_popup_dialog_main_button") as TextView).apply {
            text = P.mainButtonText
            setOnClickListener { P.mainButtonListener?.onClick(it); dismiss() }
        }
        (view(P, "hive_default_popup_dialog_close") as HiveAnimationButton).apply {
            // When hidden, the close button still keeps its click handler.
            if (P.closeButtonListener == null) visibility = View.GONE
            setOnClickedListener { P.closeButtonListener?.onClick(this); dismiss() }
        }
        // A button's dismiss also fires the dismiss listener, and a back press fires the cancel
        // listener before dismissal.
        P.cancelListener?.let { setOnCancelListener(it) }
        P.dismissListener?.let { setOnDismissListener(it) }
    }
}

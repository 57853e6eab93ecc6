/*
 * Shows a maintenance popup with an optional title, an optional message, up to two text buttons, a
 * close button and a countdown timer. The Builder fills a shared params object, and create() then
 * loads the layout, wires the buttons and starts the timer, in that order, because the later steps
 * look up views from the content view. The countdown is a runnable that reposts itself on the main
 * looper every second and recomputes the remaining seconds from an elapsed-realtime deadline. A
 * button click, or the countdown reaching zero, dismisses the dialog; a click also stops the
 * countdown.
 */
package com.galvivo.auth

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.text.Html
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.Resource
import com.galvivo.ui.dialog.HivePopupDialog
import com.galvivo.ui.dialog.HivePopupDialog.HivePopupDialogParams
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.ui.view.HiveTextView

class AuthMaintenancePopupDialog(P: HivePopupDialogParams) : HivePopupDialog(P) {

    companion object {
        /**
         * Written into remainingTime once the countdown expires, marking it as over.
         */
        val REMAINING_TIME_OVER = -99
    }

    class Builder(context: Context) : HivePopupDialog.Builder(context) {
        /**
         * Reads the live params value, which TimerRunnable overwrites on each tick, so it reflects
         * the latest countdown value rather than the value first passed to setTimer.
         */
        val timer: Int
            get() = hivePopupDialogParams!!.remainingTime

        /**
         * Order matters: button and timer setup call findViewById, which needs the content view
         * set by hivePopupDialogLoadLayout.
         */
        override fun create(): AuthMaintenancePopupDialog {
            val PopupDialog = AuthMaintenancePopupDialog(hivePopupDialogParams!!)

            PopupDialog.hivePopupDialogLoadLayout(hivePopupDialogParams!!)
            PopupDialog.hivePopupDialogButtonSetting(hivePopupDialogParams!!)
            PopupDialog.authMaintenanceTimerSetting(hivePopupDialogParams!!)

            return PopupDialog
        }

        fun setTimer(remainingTime: Int): Builder {
            hivePopupDialogParams!!.remainingTime = remainingTime
            // Deadline in elapsedRealtime milliseconds, e.g. setTimer(90) at 5000 ms stores 95000.
            // Converting to Long before multiplying keeps large second counts from overflowing
            // Int.
            hivePopupDialogParams!!.setDialogCloseTime(SystemClock.elapsedRealtime() + remainingTime.toLong() * 1000)
            return this
        }

        fun setCancelListener(listener: DialogInterface.OnCancelListener): Builder {
            hivePopupDialogParams!!.cancelListener = listener
            return this
        }

        fun setDissmissListener(listener: DialogInterface.OnDismissListener): Builder {
            hivePopupDialogParams!!.dismissListener = listener
            return this
        }
    }

    private var runnable: TimerRunnable? = null
    private var handler: Handler? = null
    private var thread: HandlerThread? = null

    /**
     * Hides each button whose text is null or empty, and shows the spacer only when both buttons
     * have text.
     */
    override fun hivePopupDialogLoadLayout(P: HivePopupDialogParams) {
        setContentView(Resource.getLayoutId(P.context, "hive_default_popup"))

        when {
            P.subButtonText.isNullOrEmpty() -> {
                findViewById<View>(
                    Resource.getViewId(P.context, "popup_button_sub_button")
                )!!.visibility = View.GONE
            }
        }

        when {
            P.mainButtonText.isNullOrEmpty() -> {
                findViewById<View>(
                    Resource.getViewId(P.context, "popup_button_main_button")
                )!!.visibility = View.GONE
            }
        }

        when {
            !P.subButtonText.isNullOrEmpty() && !P.mainButtonText.isNullOrEmpty() -> {
                (findViewById<View>(
                    Resource.getViewId(P.context, "popup_button_space")
                )!!).visibility = View.VISIBLE
            }
        }
    }

    override fun hivePopupDialogButtonSetting(P: HivePopupDialogParams) {
        val tv_title = findViewById<HiveTextView>(
            Resource.getViewId(P.context, "hive_default_popup_dialog_title")
        )
        val tv_message = findViewById<TextView>(
            Resource.getViewId(P.context, "hive_default_popup_dialog_message")
        )
        val bt_sub_button = findViewById<TextView>(
            Resource.getViewId(P.context, "hive_default_popup_dialog_sub_button")
        )
        val bt_main_button = findViewById<TextView>(
            Resource.getViewId(P.context, "hive_default_popup_dialog_main_button")
        )
        val bt_close_button = findViewById<HiveAnimationButton>(
            Resource.getViewId(P.context, "hive_default_popup_dialog_close")
        )

        if (P.title.isNullOrBlank()) {
            tv_title.visibility = View.GONE
        } else {
            tv_title.text = P.title
        }
        if (P.message.isNullOrBlank()) {
            tv_message.visibility = View.GONE
        } else if (P.dialogType == HivePopupDialogParams.NativeDialogType.BLACKLIST &&
            P.message.toString().contains("</font>")
        ) {
            val html = P.message.toString().replace("face='hive-font-regular'", "face='sans-serif'")
                .replace("face='hive-font-medium'", "face='sans-serif-medium'")
                .replace("face='hive-font-light'", "face='sans-serif-light'")
            // The fromHtml overload with flags exists only from API 24, so older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tv_message.text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
            } else {
                tv_message.text = Html.fromHtml(html)
            }
            // Adds 2sp of extra spacing between lines, keeping the multiplier at 1.
            tv_message.setLineSpacing(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP,
                    2.0f,
                    P.context.resources.displayMetrics
                ), 1f
            )
        } else {
            tv_message.text = P.message
        }
        if (!P.subButtonText.isNullOrBlank()) {
            bt_sub_button.text = P.subButtonText
        }
        if (!P.mainButtonText.isNullOrBlank()) {
            bt_main_button.text = P.mainButtonText
        }
        // The close button only appears when a listener for it was supplied.
        if (P.closeButtonListener == null) {
            bt_close_button.visibility = View.GONE
        }
        // Every button click runs here on the main looper: the matching listener fires first, then
        // the countdown is stopped and the dialog is dismissed. Nulling runnable and handler
        // matters because TimerRunnable reposts itself only while both are set.
        val baseListener = View.OnClickListener { v ->
            Handler(Looper.getMainLooper()).post {
                when (v.id) {
                    bt_sub_button.id -> {
                        P.subButtonListener?.onClick(v)
                    }
                    bt_main_button.id -> {
                        P.mainButtonListener?.onClick(v)
                    }
                    bt_close_button.id -> {
                        P.closeButtonListener?.onClick(v)
                    }
                }
                runnable?.let { handler?.removeCallbacks(it) }
                runnable = null
                handler = null
                thread?.quit()
                dismiss()
            }
        }
        bt_sub_button.setTouchEffect { baseListener.onClick(it) }
        bt_main_button.setTouchEffect { baseListener.onClick(it) }
        bt_close_button.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClicked() {
                baseListener.onClick(bt_close_button)
            }
        })
        if (P.cancelListener != null) {
            setOnCancelListener(P.cancelListener)
        }
        if (P.dismissListener != null) {
            setOnDismissListener(P.dismissListener)
        }
    }

    fun authMaintenanceTimerSetting(P: HivePopupDialogParams) {
        val tv_timer = findViewById<TextView>(
            Resource.getViewId(P.context, "hive_default_popup_dialog_timer")
        )
        // The countdown runs only for a positive time and never for BLACKLIST dialogs; otherwise
        // the timer view is hidden.
        if (P.remainingTime > 0 && P.dialogType != HivePopupDialogParams.NativeDialogType.BLACKLIST) {
            tv_timer.text = calTime(P.remainingTime)
            val thread = HandlerThread("HiveDialog-${hashCode()} Timer")
            thread.start()
            // The handler uses the main looper, so TimerRunnable can update tv_timer directly.
            handler = Handler(Looper.getMainLooper())
            runnable = TimerRunnable(P, tv_timer)
            handler!!.post(runnable!!)
            this.thread = thread
            tv_timer.visibility = View.VISIBLE
        } else {
            tv_timer.visibility = View.GONE
        }
    }

    /**
     * Formats seconds as zero-padded hh:mm:ss, e.g. 3725 gives hours 1, minutes (3725-3600)/60 =
     * 2, seconds 3725-120-3600 = 5, producing "01:02:05". An hour value of 100 or more is printed
     * in full, without padding.
     */
    private fun calTime(time: Int): String {
        var ret = ""
        val hours = time / 60 / 60
        val minutes = (time - (hours * 60 * 60)) / 60
        val seconds = time - (minutes * 60) - (hours * 60 * 60)
        ret += if (hours < 10) {
            "0$hours:"
        } else {
            "$hours:"
        }
        ret += if (minutes < 10) {
            "0$minutes:"
        } else {
            "$minutes:"
        }
        ret += if (seconds < 10) {
            "0$seconds"
        } else {
            "$seconds"
        }
        return ret
    }

    inner class TimerRunnable(
        private val P: HivePopupDialogParams,
        private val tv_timer: TextView
    ) : Runnable {
        override fun run() {
            // Expiry path: stores the sentinel, quits the thread and dismisses the dialog. It does
            // not repost, so the loop ends here.
            if (P.remainingTime <= 0) {
                P.remainingTime =
                    REMAINING_TIME_OVER
                tv_timer.text = calTime(P.remainingTime)
                thread?.quit()
                dismiss()
                // Android.finish() is called only when exit events are disabled in configuration.
                if (!ConfigurationImpl.exitEventEnabled) {
                    Android.finish()
                }
            } else {
                // Recomputes the remaining time from the fixed deadline instead of decrementing
                // it, so late callbacks do not add drift. Integer division truncates, e.g. a
                // deadline of 95000 with now at 10400 gives 84600 ms, so 84 seconds.
                P.remainingTime =
                    ((P.dialogCloseTime - SystemClock.elapsedRealtime()) / 1000).toInt()
                tv_timer.text = calTime(P.remainingTime)
                // Reposts only while the click handler has not cleared runnable and handler, so a
                // dismissed dialog stops ticking.
                if (runnable != null && handler != null) {
                    handler!!.postDelayed(runnable!!, 1000)
                }
            }
        }
    }
}

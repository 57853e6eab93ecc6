/*
 * Builds the exit popup from a more-games response and shows it at most once at a time. The
 * buttons depend on the age gate: without it the popup offers cancel, exit and more games, and
 * with it only cancel and exit. Any dismissal runs the dismiss listener, which clears the showing
 * flag and finishes the given activity. After building, the title, top margin and button area are
 * restyled through view ids that are looked up by name.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.prilerex.hiveprotocol.promotionv2.MoreGames
import com.prilerex.hivecore.startActivityCatching
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.Resource
import com.galvivo.ui.promotion.PromotionPopupDialog
import com.galvivo.ui.view.HiveTextView

class PromotionExitDialog(activity: Activity, responseApiMoregames: MoreGames.MoreGamesResponse, listener: PromotionExitDialogListener?) {
    interface PromotionExitDialogListener {
        fun onCancel()
        fun onExit()
        fun onMoreGames()
        fun onDialogShow()
    }

    private val exitDialog: PromotionPopupDialog

    /**
     * Guards show against double posting; it is set before the post and reset only on dismiss.
     */
    private var bShowing = false

    init {
        val context: Context = activity
        exitDialog = with(PromotionPopupDialog.Builder(context)) {
            setTitle(responseApiMoregames.labelMsg)
            setCloseButton(responseApiMoregames.labelCancel) {
                listener?.onCancel()
            }
            // Under the age gate the exit label moves to the main button, and the more-games
            // button with its link is left out.
            if (!ConfigurationImpl.ageGateU13) {
                setSubButton(responseApiMoregames.labelClose) {
                    listener?.onExit()
                }
                setMainButton(responseApiMoregames.labelMore) {
                    // A blank url opens nothing, but onMoreGames is still called either way.
                    if (responseApiMoregames.url.isNotBlank()) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(responseApiMoregames.url))
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        activity.startActivityCatching(intent) { }
                    }
                    listener?.onMoreGames()
                }
            } else {
                setMainButton(responseApiMoregames.labelClose) {
                    listener?.onExit()
                }
            }
            this
        }.create()
        // A back press or cancel() reaches onCancel through this listener and then also dismisses
        // the dialog, so the activity is finished as well.
        exitDialog.setCancelable(true)
        exitDialog.setOnCancelListener {
            listener?.onCancel()
        }
        // Closing the exit popup also finishes the host activity
        exitDialog.setOnDismissListener {
            bShowing = false
            activity.finish()
        }
        exitDialog.setOnShowListener {
            listener?.onDialogShow()
        }

        // Lets long exit messages wrap to at most three centered lines.
        with(exitDialog.findViewById<View>(Resource.getViewId(context, "hive_default_popup_dialog_title")) as HiveTextView) {
            maxLines = 3
            gravity = Gravity.CENTER
            setForceLineBreak(true)
        }

        with(exitDialog.findViewById<View>(Resource.getViewId(context, "hive_default_popup_top_margin"))) {
            layoutParams = layoutParams.apply {
                height = Resource.getDimensionPixelSize(context, "com_galvivo_sdk_exit_popup_text_margin_top")
            }
        }

        with(exitDialog.findViewById<ConstraintLayout>(Resource.getViewId(context, "popup_button_area_layout"))) {
            (layoutParams as ViewGroup.MarginLayoutParams).setMargins(
                0,
                Resource.getDimensionPixelSize(context, "com_galvivo_sdk_exit_popup_button_layout_margin_top"),
                0, 0
            )
        }
    }

    fun show() {
        // Repeated calls before a dismiss return here, so only one show is ever queued.
        if (bShowing) {
            return
        }
        bShowing = true
        Handler(Looper.getMainLooper()).post {
            exitDialog.show()
        }
    }

    fun cancel() {
        // Cancelling runs onCancel and then, through the dismiss listener, finishes the activity.
        exitDialog.cancel()
    }
}

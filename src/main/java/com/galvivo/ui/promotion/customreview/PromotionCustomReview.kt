package com.galvivo.ui.promotion.customreview

import android.app.Activity
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.galvivo.ui.Resource
import com.galvivo.ui.Util

/**
 * The custom review popup: title, message, an image chosen by orientation, a custom button and a
 * review button. Whichever way it is left, the listener hears which button did it, once.
 */
class PromotionCustomReview(private val activity: Activity, private val customReview: CustomReview) {

    enum class ButtonType { REVIEW, CUSTOM, CLOSE }

    fun interface CustomReviewListener {
        fun onCustomReview(button: ButtonType)
    }

    /** Shows the popup on the main thread; it may be called from a request's thread. */
    fun show(listener: CustomReviewListener) {
        // Posting to the main looper lets a caller on any thread show the dialog, because Dialog
        // must be built on the UI thread.
        Handler(Looper.getMainLooper()).post { showDialog(listener) }
    }

    private fun showDialog(listener: CustomReviewListener) {
        val dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)
        dialog.setContentView(Resource.getLayoutId(activity, "promotion_custom_review"))
        fun <T : View> view(name: String): T = dialog.findViewById(Resource.getViewId(activity, name))

        // Only the first report counts. A second click queued before the dismissal, or a cancel
        // that follows a click, is ignored, so the listener hears exactly one button.
        var reported = false
        fun report(button: ButtonType) {
            if (reported) return
            reported = true
            listener.onCustomReview(button)
            // The listener hears the button before the dialog goes away.
            dialog.dismiss()
        }

        view<TextView>("promotion_custom_review_title").text = customReview.title
        view<TextView>("promotion_custom_review_message").text = customReview.message
        view<Button>("promotion_custom_review_custom_button").apply {
            text = customReview.customButtonMessage
            setOnClickListener { report(ButtonType.CUSTOM) }
        }
        view<Button>("promotion_custom_review_review_button").apply {
            text = customReview.reviewButtonMessage
            setOnClickListener { report(ButtonType.REVIEW) }
        }
        view<View>("promotion_custom_review_close_button").setOnClickListener { report(ButtonType.CLOSE) }
        // Back (a cancel) counts as CLOSE, the same as the close button.
        dialog.setOnCancelListener { report(ButtonType.CLOSE) }

        val image = view<ImageView>("promotion_custom_review_image")
        if (customReview.isImageAlignmentRight) {
            // The image moves to the end of its row.
            (image.parent as ViewGroup).run { removeView(image); addView(image) }
        }
        // The orientation is read once, when the dialog is shown. Rotating later does not swap the
        // image.
        Glide.with(activity).load(if (Util.isPortrait(activity)) customReview.portImage else customReview.landImage).into(image)
        dialog.show()
    }
}

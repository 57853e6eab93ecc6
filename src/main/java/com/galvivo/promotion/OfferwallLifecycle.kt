/*
 * Hosts the offerwall inside an activity's lifecycle. On creation it builds a forced
 * PromotionDialog from the stored web view list, publishes it to PromotionImpl and shows it. On
 * destruction it notifies PromotionImpl's dialog listener, closes the dialog and clears the
 * showing flag.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.ui.OnActivityLifecycle
import unnamed.PromotionDialog

class OfferwallLifecycle(
    private val webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>,
    private val fApiName: String,
    private val listener: Promotion.PromotionViewListener?
) : OnActivityLifecycle() {
    /**
     * This is set only in onCreate and read in onDestroy, so onCreate must have run first or the
     * lateinit access throws.
     */
    lateinit var dialog: PromotionDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        val dialogListener: PromotionDialog.PromotionDialogListener =
            OfferwallDialogListener(activity, fApiName, listener)
        dialog = with(
            PromotionDialog.Builder(
                activity,
                PromotionImpl.convertWebViewInfoList(webViewInfoList), dialogListener
            )
        ) {
            setForced(true)
            setSchemeEventFunc(OnCreateSchemeEvent)
            setGeneratePostDataFunc(OnCreatePostData)
            build()
        }

        // Published before show so that PromotionImpl already holds the dialog while it is on
        // screen.
        PromotionImpl.mPromotionDialog = dialog
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        PromotionImpl.mPromotionDialogListener?.needDialogClosed(ResultAPI())

        // The dialog is dismissed here only when isCalledFinish returns false.
        if (!isCalledFinish()) {
            dialog.dismiss()
        }

        PromotionImpl.mShowingOfferwall = false
        super.onDestroy(activity)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwards every activity result unchanged to PromotionImpl.
        PromotionImpl.onActivityResult(activity, requestCode, resultCode, data)
    }
}

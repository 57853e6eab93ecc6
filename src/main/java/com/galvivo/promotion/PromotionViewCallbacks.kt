package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.prilerex.hivecore.startActivityCatching
import com.prilerex.hiveprotocol.promotionv2.MoreGames
import com.prilerex.hiveprotocol.promotionv2.Review
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionViewResultType
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import com.galvivo.ui.dialog.HiveDefaultPopupDialog
import com.galvivo.ui.promotion.PromotionView
import com.galvivo.ui.promotion.customreview.PromotionCustomReview
import com.galvivo.ui.promotion.news.NewsV2Activity
import unnamed.PromotionDialog

// The views of the promotion jobs: what their dialogs and screens report, and how they end.

internal val dialogSchemeEventFunc: (Scheme) -> Boolean = PromotionImpl::processPromotionScheme
/**
 * The news screen uses the same scheme handler as the dialogs.
 */
internal val newsSchemeEventFunc: (Scheme) -> Boolean = PromotionImpl::processPromotionScheme
internal val dialogGeneratePostDataFunc: (PromotionView.WebViewInfo, String) -> String = PromotionImpl::generatePromotionViewPostData

/**
 * These objects delegate to the function values above, so they behave exactly like them.
 */
internal object OnCreateSchemeEvent : (Scheme) -> Boolean by dialogSchemeEventFunc
internal object OnCreatePostData : (PromotionView.WebViewInfo, String) -> String by dialogGeneratePostDataFunc

/**
 * Reports a promotion dialog to the app's listener: OPENED when shown, playback start and finish,
 * and the close (GOBACK when a page went back out of the last view) once, after [onClose] ended it.
 */
internal open class PromotionDialogReporter(
    private val fApiName: String,
    private val listener: Promotion.PromotionViewListener?,
    private val onClose: () -> Unit
) : PromotionDialog.PromotionDialogListener {
    /**
     * needDialogClosed can arrive more than once, for example again from onDestroy of the hosting
     * screen. Only the first call reports.
     */
    private var closed = false

    override fun needDialogClosed(result: ResultAPI) = close(result, PromotionViewResultType.CLOSED)

    /**
     * Only the scheme "goback" maps to GOBACK; every other scheme reports CLOSED.
     */
    override fun needDialogClosed(result: ResultAPI, scheme: String) =
        close(result, if (scheme == "goback") PromotionViewResultType.GOBACK else PromotionViewResultType.CLOSED)

    override fun onDialogShow() {
        listener?.onPromotionView(ResultAPI(), PromotionViewResultType.OPENED)
    }

    override fun onPlaybackStart(result: ResultAPI) {
        listener?.onPromotionView(result, PromotionViewResultType.START_PLAYBACK)
    }

    override fun onPlaybackFinish(result: ResultAPI) {
        listener?.onPromotionView(result, PromotionViewResultType.FINISH_PLAYBACK)
    }

    private fun close(result: ResultAPI, type: PromotionViewResultType) {
        if (closed) return
        closed = true
        // The shared listener is cleared only while it is still this reporter, so a newer dialog's
        // listener stays registered.
        if (PromotionImpl.mPromotionDialogListener === this) PromotionImpl.mPromotionDialogListener = null
        // The dialog is ended and the shared state reset before the app's listener hears of the
        // close.
        onClose()
        LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
        listener?.onPromotionView(result, type)
    }
}

/** The dialog of showPromotion over the game's activity. */
internal fun promotionDialogListener(fApiName: String, listener: Promotion.PromotionViewListener?): PromotionDialog.PromotionDialogListener =
    PromotionDialogReporter(fApiName, listener) {
        PromotionImpl.mPromotionDialog?.dismiss()
        PromotionImpl.mPromotionDialog = null
        // Clearing mShowing lets the next showPromotion open a dialog again.
        PromotionImpl.mShowing = false
    }

/** The dialog of a direct custom content over the game's activity. */
internal fun customPromotionDialogListener(fApiName: String, listener: Promotion.PromotionViewListener?) =
    promotionDialogListener(fApiName, listener)

/** The offerwall dialog in its own screen, which it finishes when it closes. */
internal class OfferwallDialogListener(activity: Activity, fApiName: String, listener: Promotion.PromotionViewListener?) :
    PromotionDialogReporter(fApiName, listener, {
        PromotionImpl.mPromotionDialog?.dismissOfferwall()
        PromotionImpl.mPromotionDialog = null
        // Closing the offerwall also finishes the screen that hosts it.
        activity.finish()
    }) {
    init {
        // It registers itself on construction, so close() can clear the shared listener by
        // identity.
        PromotionImpl.mPromotionDialogListener = this
    }
}

/** Custom contents in their own screen, like the offerwall but under the promotion's showing flag. */
internal fun customActivityLifecycle(webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>, fApiName: String, listener: Promotion.PromotionViewListener?) =
    object : OnActivityLifecycle() {
        // dialog is assigned in onCreate before it is shown. The close lambda only reads it when
        // it runs.
        lateinit var dialog: PromotionDialog

        override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
            super.onCreate(activity, savedInstanceState)
            val dialogListener = PromotionDialogReporter(fApiName, listener) {
                dialog.dismiss()
                activity.finish()
            }
            // The reporter is registered before the dialog is built, so onDestroy can still reach
            // it.
            PromotionImpl.mPromotionDialogListener = dialogListener
            dialog = PromotionDialog.Builder(activity, PromotionImpl.convertWebViewInfoList(webViewInfoList), dialogListener)
                .setForced(true)
                .setSchemeEventFunc(dialogSchemeEventFunc)
                .setGeneratePostDataFunc(dialogGeneratePostDataFunc)
                .build()
            PromotionImpl.mPromotionDialog = dialog
            dialog.show()
        }

        override fun onDestroy(activity: Activity) {
            // A screen destroyed without its dialog closing still reports CLOSED. After a close
            // the shared listener is already null, so nothing is sent twice.
            PromotionImpl.mPromotionDialogListener?.needDialogClosed(ResultAPI())
            // Only clears the shared dialog while it is still this one.
            if (PromotionImpl.mPromotionDialog === dialog) PromotionImpl.mPromotionDialog = null
            PromotionImpl.mShowing = false
            super.onDestroy(activity)
        }

        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            PromotionImpl.onActivityResult(activity, requestCode, resultCode, data)
        }
    }

/** "Not today" on the news: remembers today for the type shown. */
internal fun newsForceListener(promotionViewType: Promotion.PromotionViewType) = NewsV2Activity.OnForceListener {
    // NOTICE saves "notice"; every other view type saves "news".
    PromotionImpl.saveForceTime(if (promotionViewType == Promotion.PromotionViewType.NOTICE) "notice" else "news")
}

/** The news closed: the next showNews may open it again. */
internal fun newsButtonListener(listener: Promotion.PromotionViewListener?) = NewsV2Activity.OnButtonClickedListener {
    // The flag is reset before the listener hears of the close.
    PromotionImpl.mShowingNews.set(false)
    listener?.onPromotionView(ResultAPI(), PromotionViewResultType.CLOSED)
}

/** A news menu opened: its badge counts as seen. */
internal fun newsMenuListener() = NewsV2Activity.OnMenuListener { menuKey ->
    PromotionBadgeManager.memorizeContentsRequest(Promotion.PromotionBadgeTarget.NEWS, menuKey)
}

/**
 * The review popup with the server's title and message: review opens the store page, later closes. The
 * listener gets the choice as the result's message ("REVIEW" or "LATER").
 */
internal fun legacyReviewLifecycle(review: Review, fApiName: String, listener: Promotion.PromotionViewListener?) =
    object : OnActivityLifecycle() {
        // Later, the close button and any other dismissal all leave "LATER" as the choice.
        private var choice = "LATER"

        override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
            super.onCreate(activity, savedInstanceState)
            val response = review.response
            HiveDefaultPopupDialog.Builder(activity).run {
                setTitle(response.labelTitle)
                setMessage(response.labelMsg)
                setMainButton(Resource.getString("promotion_review")) {
                    choice = "REVIEW"
                    activity.startActivityCatching(Intent(Intent.ACTION_VIEW, Uri.parse(response.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                setSubButton(Resource.getString("promotion_later")) { }
                setCloseButton("") { }
                // Every way of dismissing the popup finishes the screen, and onDestroy then
                // reports the choice.
                setDismissListener { activity.finish() }
                create()
            }.show()
            listener?.onPromotionView(ResultAPI(), PromotionViewResultType.OPENED)
        }

        override fun onDestroy(activity: Activity) {
            PromotionImpl.mShowingReview = false
            // The review log gets the choice in lowercase ("review" or "later"); the result
            // message keeps it uppercase.
            PromotionImpl.logReview(choice.lowercase())
            val result = ResultAPI(ResultAPI.Code.Success, choice)
            LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
            listener?.onPromotionView(result, PromotionViewResultType.CLOSED)
            super.onDestroy(activity)
        }
    }

/**
 * The custom review's buttons: review opens the review url (the store page when it has none),
 * custom opens the custom url. The listener gets the button as the result's message.
 */
internal fun customReviewListener(listener: Promotion.PromotionViewListener?, review: Review, customReview: Review.CustomReview) =
    PromotionCustomReview.CustomReviewListener { button ->
        val url = when (button) {
            // A blank review url falls back to the response's url, or to "" when that is null.
            PromotionCustomReview.ButtonType.REVIEW -> customReview.reviewButtonUrl.ifBlank { review.response.url ?: "" }
            PromotionCustomReview.ButtonType.CUSTOM -> customReview.customButtonUrl
            PromotionCustomReview.ButtonType.CLOSE -> ""
        }
        // CLOSE and blank urls open nothing, but they are still logged and reported.
        if (url.isNotBlank()) {
            HiveActivity.recentActivity.startActivityCatching(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        PromotionImpl.mShowingReview = false
        // The log gets the lowercase button name; the result message gets the enum name.
        PromotionImpl.logReview(button.name.lowercase())
        listener?.onPromotionView(ResultAPI(ResultAPI.Code.Success, button.name), PromotionViewResultType.CLOSED)
    }

/** The exit popup: cancel and more games close it, exit asks the game to end. */
internal fun exitActivityLifecycle(moreGames: MoreGames, fApiName: String, listener: Promotion.PromotionViewListener?) =
    object : OnActivityLifecycle() {
        override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
            super.onCreate(activity, savedInstanceState)
            fun report(userSelected: String?, type: PromotionViewResultType) {
                // OPENED passes null, so showing the popup is not logged as an exit choice.
                userSelected?.let { PromotionImpl.logExit(it) }
                LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, type.name)
                listener?.onPromotionView(ResultAPI(), type)
            }
            PromotionExitDialog(activity, moreGames.response, object : PromotionExitDialog.PromotionExitDialogListener {
                override fun onCancel() = report("cancel", PromotionViewResultType.CLOSED)
                // NEED_TO_EXIT only tells the game; ending the app is left to the game.
                override fun onExit() = report("exit", PromotionViewResultType.NEED_TO_EXIT)
                override fun onMoreGames() = report("more", PromotionViewResultType.CLOSED)
                override fun onDialogShow() = report(null, PromotionViewResultType.OPENED)
            }).show()
        }

        override fun onDestroy(activity: Activity) {
            // The showing flag is cleared only when the screen is destroyed, not on a button
            // press.
            PromotionImpl.mShowingExit = false
            super.onDestroy(activity)
        }
    }

/** The system share sheet for an invitation; the listener hears back when it is left. */
internal fun uaShareLifecycle(inviteMessage: String, inviteLink: String, listener: Promotion.PromotionShareListener) =
    object : OnActivityLifecycle() {
        override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
            super.onCreate(activity, savedInstanceState)
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "$inviteMessage\n$inviteLink")
            // The chooser is given a null title.
            activity.startActivityForResult(Intent.createChooser(send, null), UA_SHARE_REQUEST)
        }

        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            // Results of other request codes are ignored.
            if (requestCode != UA_SHARE_REQUEST) return
            // This is always a success: the chooser's result code is not checked.
            listener.onPromotionShare(ResultAPI())
            activity.finish()
        }
    }

/**
 * This code identifies only the chooser's result in onActivityResult.
 */
private const val UA_SHARE_REQUEST = 41117

/** The popup for an engagement link that is not valid. */
internal fun engagementErrorDialogLifecycle() = object : OnActivityLifecycle() {
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        EngagementErrorDialog(activity, object : EngagementErrorDialog.EngagementErrorDialogListener {
            // Closing the popup finishes the screen that hosts it.
            override fun onClose() = activity.finish()
        }).show()
    }
}

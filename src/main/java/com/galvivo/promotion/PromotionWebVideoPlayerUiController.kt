package com.galvivo.promotion

import android.annotation.SuppressLint
import android.os.CountDownTimer
import android.view.MotionEvent
import android.view.View
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer
import com.prilerex.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener
import com.galvivo.ui.Resource

/**
 * The overlay of the promotion video: the close button with its show and hide timers, and
 * whether touches reach the player. A touch on the overlay shows the close button.
 */
@SuppressLint("ClickableViewAccessibility")
class PromotionWebVideoPlayerUiController(view: View, youTubePlayer: YouTubePlayer, private val listener: PlayerUiControllerListener) :
    AbstractYouTubePlayerListener() {

    interface PlayerUiControllerListener {
        fun onCloseButton()
    }

    private val closeButton: View = view.findViewById(Resource.getViewId(view.context, "iv_close_button"))
    /**
     * -1 marks an unset delay. With an unset hide delay the button stays once shown.
     */
    private var delayToShowCloseButton = -1L
    private var delayToHideCloseButton = -1L
    private var enableUserInteraction = false
    private var timerCloseButtonShow: CountDownTimer? = null
    private var timerCloseButtonHide: CountDownTimer? = null

    init {
        closeButton.setOnClickListener { listener.onCloseButton() }
        closeButton.visibility = View.GONE
        view.findViewById<View>(Resource.getViewId(view.context, "youtube_control_dialog")).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) showCloseButton()
            // A consumed touch never reaches the player.
            !enableUserInteraction
        }
    }

    /**
     * The 1000 ms ticks are ignored; only onFinish matters.
     */
    private fun timer(delay: Long, onFinish: () -> Unit) = object : CountDownTimer(delay, 1000) {
        override fun onTick(millisUntilFinished: Long) {}
        override fun onFinish() = onFinish()
    }

    /** Shows the close button and (re)starts the countdown that hides it again. */
    fun showCloseButton() {
        closeButton.visibility = View.VISIBLE
        // No hide delay means the button stays.
        if (delayToHideCloseButton < 0) return
        // An existing hide timer is reused, keeping the delay it was built with.
        val hide = timerCloseButtonHide ?: timer(delayToHideCloseButton) { hideCloseButton() }.also { timerCloseButtonHide = it }
        hide.start()
    }

    /** Shows the close button once the show delay has passed. */
    fun setCloseButtonShowTimer() {
        // With the default -1 the countdown is not positive, so CountDownTimer.start() calls
        // onFinish at once and the button shows immediately.
        val show = timerCloseButtonShow ?: timer(delayToShowCloseButton) { showCloseButton() }.also { timerCloseButtonShow = it }
        show.start()
    }

    private fun hideCloseButton() {
        closeButton.visibility = View.GONE
        // The timer is dropped so the next showCloseButton builds one with the current hide delay.
        timerCloseButtonHide?.cancel()
        timerCloseButtonHide = null
    }

    /**
     * This does not affect a hide timer that already exists.
     */
    fun setDelayToHideCloseButton(delay: Long) {
        delayToHideCloseButton = delay
    }

    fun setDelayToShowCloseButton(delay: Long) {
        delayToShowCloseButton = delay
    }

    fun setEnableUserInteraction(enable: Boolean) {
        enableUserInteraction = enable
    }
}

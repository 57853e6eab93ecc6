/*
 * Plays one YouTube video full screen and reports how playback ended to the launching caller.
 * onCreate reads string extras from the intent, then either sets up the player or finishes at once
 * with UNABLE_TO_PLAY. The player listener, the custom UI's close callback and the error path each
 * post to the main looper, copy the launch intent, put a "result" extra, store it in mResult and
 * call finish. onDestroy writes UNDEFINED_RESULT only when none of those paths has stored a
 * result, so every exit route leaves a result behind.
 */
package com.galvivo.promotion

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.prilerex.androidyoutubeplayer.player.PlayerConstants
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer
import com.prilerex.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener
import com.prilerex.androidyoutubeplayer.player.listeners.YouTubePlayerListener
import com.prilerex.androidyoutubeplayer.player.options.IFramePlayerOptions
import com.prilerex.androidyoutubeplayer.player.views.YouTubePlayerView
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.Resource
import com.galvivo.ui.Util

class PromotionWebVideoActivity : AppCompatActivity() {
    /**
     * Created only when both the inflated custom UI view and the player are non-null; otherwise it
     * stays null, and every use goes through a null-safe call.
     */
    private var promotionWebVideoPlayerUiController: PromotionWebVideoPlayerUiController? = null
    private var mYTPlayerView: YouTubePlayerView? = null

    private var mYTVideoId: String? = null
    private val mActivity = this
    private lateinit var mIntent: Intent

    /** 닫기 버튼을 보여주기 위한 지연 시간 (delay in milliseconds to show close button) */
    private var mDelayToShowCloseButton: Long = -1
    /** 닫기 버튼을 숨기기 위한 지연 시간 (delay in milliseconds to hide close button) */
    private var mDelayToHideCloseButton: Long = -1
    /** 플레이어의 추가 파라미터 문자열 */
    private var mQueryParameter: String? = null
    /** 자동 재생 여부 */
    private var mAutoPlay = false
    /** 사용자 조작 허용 여부 */
    private var mEnableUserInteraction = false
    /** 자동 반복 여부*/
    private var mLoop = false
    /** close 버튼을 눌렀거나, 재생이 끝나면 재생 결과 값을 결과로 내보낸다 */
    private var mResult = UNDEFINED_RESULT

    override fun attachBaseContext(newBase: Context?) {
        if (newBase != null) {
            super.attachBaseContext(HiveActivity.attachBaseContext(newBase))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(Resource.getLayoutId(this, "promotion_webvideo_main"))
        mIntent = intent
        val decorView = window.decorView
        LoggerImpl.d("TAG", "call setSystemUiVisibility")
        Util.setOnSystemUiVisibilityChangeListener(decorView)

        mYTVideoId = mIntent.getStringExtra("videoId")
        // The delays arrive as seconds in strings and are kept in milliseconds, e.g. "5" becomes
        // 5000. A missing or empty showAfter falls back to 3000 and hideAfter to -1. A non-numeric
        // value makes toLong throw here.
        mDelayToShowCloseButton = mIntent.getStringExtra("showAfter")?.takeIf { it.isNotEmpty() }?.toLong()?.times(1000) ?: 3000
        mDelayToHideCloseButton = mIntent.getStringExtra("hideAfter")?.takeIf { it.isNotEmpty() }?.toLong()?.times(1000) ?: -1
        mQueryParameter = mIntent.getStringExtra("queryParameter")?.takeIf { it.isNotEmpty() }
        // Each flag is true only for exactly "1"; "0", "true", an empty string or a missing extra
        // all give false.
        mAutoPlay = mIntent.getStringExtra("autoplay")?.takeIf { it.isNotEmpty() }?.let { it == "1" } ?: false
        mEnableUserInteraction = mIntent.getStringExtra("enableUserInteraction")?.takeIf { it.isNotEmpty() }?.let { it == "1" } ?: false
        mLoop = mIntent.getStringExtra("loop")?.takeIf { it.isNotEmpty() }?.let { it == "1" } ?: false

        // Without a video id the caller gets UNABLE_TO_PLAY plus errorMessage "invalid_parameter".
        // Setting mResult keeps onDestroy from overwriting this with UNDEFINED_RESULT.
        if (!mYTVideoId.isNullOrEmpty()) {
            mYTPlayerView = findViewById<View>(Resource.getViewId(this, "youtube_player_view")) as YouTubePlayerView?
            initYouTubePlayerView()
        } else {
            val resultValue = Intent(mIntent)
            val result = UNABLE_TO_PLAY
            resultValue.putExtra("result", result)
            resultValue.putExtra("errorMessage", "invalid_parameter")
            mActivity.setResult(RESULT_OK, resultValue)
            mResult = result

            finish()
        }
    }

    private fun initYouTubePlayerView() {
        // The view is registered as a lifecycle observer so it receives this activity's lifecycle
        // events.
        mYTPlayerView?.let { lifecycle.addObserver(it) }

        val iframeOptionsBuilder = IFramePlayerOptions.Builder()
        // The string is read as an encoded URL query. For "controls=0&playlist=abc&rel=0",
        // controls and rel become iframe options and playlist is dropped. Because
        // queryParameterNames holds each name once, a repeated name is added only once, with the
        // value getQueryParameter returns for it.
        if (!mQueryParameter.isNullOrEmpty()) {
            val builder = Uri.Builder()
            builder.encodedQuery(mQueryParameter)
            val uri = builder.build()
            for (queryParameter in uri.queryParameterNames) {
                if (queryParameter == "playlist") {
                    continue
                }
                iframeOptionsBuilder.addString(queryParameter, uri.getQueryParameter(queryParameter))
            }
        }

        val listener: YouTubePlayerListener = object : AbstractYouTubePlayerListener() {
            override fun onReady(youTubePlayer: YouTubePlayer) {
                // onReady hands off to play, which decides between loading and cueing the video.
                play(youTubePlayer)
            }

            override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerConstants.PlayerState?) {
                super.onStateChange(youTubePlayer, state)
                LoggerImpl.d(TAG, "PlayerState : $state")
                // With loop off, an ended video reports VIDEO_PLAY_FINISHED. With loop on, play
                // runs again from 0 seconds, which also restarts the close-button handling.
                if (state == PlayerConstants.PlayerState.ENDED) {
                    if (!mLoop) {
                        onFinishVideo()
                    } else {
                        play(youTubePlayer)
                    }
                }
            }

            override fun onError(youTubePlayer: YouTubePlayer, error: PlayerConstants.PlayerError) {
                super.onError(youTubePlayer, error)
                LoggerImpl.e(TAG, "PlayerError : $error")
                // As on the cancel and finish paths, setResult and finish run inside a task posted
                // to the main looper.
                Handler(mainLooper).post {
                    val resultValue = Intent(mIntent)
                    resultValue.putExtra("result", UNABLE_TO_PLAY)
                    mActivity.setResult(RESULT_OK, resultValue)
                    mResult = UNABLE_TO_PLAY
                    finish()
                }
            }
        }

        mYTPlayerView?.initializePlayer(listener, true, iframeOptionsBuilder.build())
        // hide the default player UI; a custom one is inflated below
        mYTPlayerView?.playerUiController?.showUi(false)
        // The layout id is resolved through Configuration.getContext() rather than through this
        // activity.
        val view =
            mYTPlayerView?.inflateCustomPlayerUi(Resource.getLayoutId(Configuration.getContext(), "promotion_video_control_dialog"))
        val youTubePlayer = mYTPlayerView?.youTubePlayer
        val listener1:PromotionWebVideoPlayerUiController.PlayerUiControllerListener = object : PromotionWebVideoPlayerUiController.PlayerUiControllerListener {
            override fun onCloseButton() {
                onCancelVideo()
            }
        }
        if (view != null && youTubePlayer != null) {
            promotionWebVideoPlayerUiController = PromotionWebVideoPlayerUiController(view, youTubePlayer, listener1)
            // The delays and the interaction flag reach the controller before it is registered as
            // a player listener below.
            promotionWebVideoPlayerUiController?.setDelayToHideCloseButton(mDelayToHideCloseButton)
            promotionWebVideoPlayerUiController?.setDelayToShowCloseButton(mDelayToShowCloseButton)
            promotionWebVideoPlayerUiController?.setEnableUserInteraction(mEnableUserInteraction)
        }
        mYTPlayerView?.addYouTubePlayerListener(promotionWebVideoPlayerUiController)
        mYTPlayerView?.enterFullScreen()
    }

    private fun play(youTubePlayer: YouTubePlayer) {
        if (mAutoPlay) {
            // Autoplay loads and starts the video at 0 seconds and starts the controller's
            // close-button timer. Otherwise the video is only cued and the close button is shown
            // at once.
            youTubePlayer.loadVideo(mYTVideoId, 0f)
            promotionWebVideoPlayerUiController?.setCloseButtonShowTimer()
        } else {
            youTubePlayer.cueVideo(mYTVideoId, 0f)
            promotionWebVideoPlayerUiController?.showCloseButton()
        }
    }

    /**
     * Reached from the custom UI's close button through listener1; it reports VIDEO_PLAY_CANCELED.
     */
    fun onCancelVideo() {
        Handler(mainLooper).post {
            val resultValue = Intent(mIntent)
            val result = VIDEO_PLAY_CANCELED
            resultValue.putExtra("result", result)
            mActivity.setResult(RESULT_OK, resultValue)
            mResult = result

            finish()
        }
    }

    fun onFinishVideo() {
        Handler(mainLooper).post {
            val resultValue = Intent(mIntent)
            val result = VIDEO_PLAY_FINISHED
            resultValue.putExtra("result", result)
            mActivity.setResult(RESULT_OK, resultValue)
            mResult = result
            finish()
        }
    }

    override fun onDestroy() {
        LoggerImpl.d(TAG, "onDestroy()")
        // UNDEFINED_RESULT here means no cancel, finish, error or missing-id path ran before the
        // activity was destroyed. The caller then gets result -1.
        if (mResult == UNDEFINED_RESULT) {
            val resultValue = Intent(mIntent)
            resultValue.putExtra("result", UNDEFINED_RESULT)
            mActivity.setResult(RESULT_OK, resultValue)
        }

        super.onDestroy()
    }

    /**
     * Because this override does nothing, the user can leave only through the close button;
     * otherwise the activity ends when the video ends, on a player error or on a missing id.
     */
    override fun onBackPressed() {
        // back button is disabled
    }

    /**
     * These values go into the "result" extra. The activity result code passed to setResult is
     * always RESULT_OK, so callers must read the extra to tell the outcomes apart.
     */
    companion object {
        val VIDEO_PLAY_FINISHED = 0
        val VIDEO_PLAY_CANCELED = 1
        val UNABLE_TO_PLAY = 2
        val UNDEFINED_RESULT = -1
        private const val TAG = "PromotionWebVideoActivity"
    }
}

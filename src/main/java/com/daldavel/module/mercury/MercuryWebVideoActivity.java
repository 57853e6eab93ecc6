/*
 * Plays one YouTube video full screen from the launching intent's extras and reports how it ended
 * through a result intent. onCreate reads the video id, the close-button delays given in seconds,
 * extra player parameters and "1"-valued flags for autoplay, touch and looping.
 * initYouTubePlayerView then builds the player options, wires a player listener and the custom
 * close-button controller, and enters full screen. The player's ready and ended events go through
 * play, which loads or cues the video and starts the close-button logic on the shared controller.
 * Each exit path (player error, close button, end of video, missing id) sets a copy of the
 * starting intent with a "result" extra, records it in mResult and finishes; onDestroy fills in
 * UNDEFINED_RESULT when no outcome was recorded.
 */
package com.daldavel.module.mercury;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.prilerex.androidyoutubeplayer.player.PlayerConstants;
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer;
import com.prilerex.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;
import com.prilerex.androidyoutubeplayer.player.options.IFramePlayerOptions;
import com.prilerex.androidyoutubeplayer.player.views.YouTubePlayerView;

import java.util.Iterator;

public class MercuryWebVideoActivity extends AppCompatActivity {
    private static final String TAG = "MercuryWebVideoActivity";
    private MercuryWebVideoPlayerUiController mercuryWebVideoPlayerUiController;

    private final Activity mActivity = this;
    /**
     * Close-button delays in milliseconds, converted in onCreate from extras given in seconds.
     */
    private long mDelayToShowCloseButton = -1;
    private long mDelayToHideCloseButton = -1;
    private String mQueryParameter;
    /**
     * Boxed flags, each true only when its extra is exactly "1", so a value such as "true" or
     * "yes" counts as false.
     */
    private Boolean mAutoPlay;
    private Boolean mEnableUserInteraction;
    private Boolean mLoop;

    /**
     * Values carried in the reply's "result" extra. Every setResult call in this class passes
     * UNDEFINED_RESULT (-1) as the result code itself, which equals Activity.RESULT_OK, so callers
     * learn the outcome only from the extra.
     */
    public static final int UNDEFINED_RESULT = -1;
    public static final int VIDEO_PLAY_FINISHED = 0;
    public static final int VIDEO_PLAY_CANCELED = 1;
    public static final int UNABLE_TO_PLAY = 2;

    /**
     * Outcome recorded by each exit path so that onDestroy can tell whether a result was already
     * set.
     */
    private int mResult = UNDEFINED_RESULT;

    private YouTubePlayerView mYTPlayerView;
    private String mYTVideoId = null;

    private Activity activity = null;

    Intent mIntent;
    @Override
    public void onBackPressed() {
        // 뒤로가기 입력은 무시합니다.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getActivity().getApplicationContext().getResources().getIdentifier(
                "promotion_webvideo_main", "layout",
                getActivity().getApplicationContext().getPackageName()));
        mIntent = getIntent();
        View decorView = getWindow().getDecorView();
        int mUiOptions = mIntent.getIntExtra("uiFlags",0);
        Log.i(TAG, "Ya uiFlags of this : " + decorView.getSystemUiVisibility());
        Log.i(TAG, "Ya uiFlags from intent : " + mUiOptions);
        Log.i(TAG, "call setSystemUiVisibility");

        mYTVideoId = mIntent.getStringExtra("videoId");
        String mDelayToShowCloseButtonValue = mIntent.getStringExtra("showAfter");
        if (!TextUtils.isEmpty(mDelayToShowCloseButtonValue)) {
            // The extra is in seconds: showAfter "5" gives 5000 ms. A value Long.valueOf cannot
            // parse throws NumberFormatException here.
            mDelayToShowCloseButton = (Long.valueOf(mDelayToShowCloseButtonValue) * 1000);
        }
        else {
            // Without showAfter the close button appears three seconds after autoplay starts.
            mDelayToShowCloseButton = 3000;
        }

        String mDelayToHideCloseButtonValue = mIntent.getStringExtra("hideAfter");
        if (!TextUtils.isEmpty(mDelayToHideCloseButtonValue)) {
            // hideAfter "10" hides the button 10000 ms after it is shown.
            mDelayToHideCloseButton = (Long.valueOf(mDelayToHideCloseButtonValue) * 1000);
        }
        else {
            // -1 means no hide delay, so the close button stays once it is shown.
            mDelayToHideCloseButton = -1;
        }
        String queryParameter = mIntent.getStringExtra("queryParameter");
        if (!TextUtils.isEmpty(queryParameter)) {
            mQueryParameter = queryParameter;
        }
        else {
            mQueryParameter = null;
        }

        String autoPlay = mIntent.getStringExtra("autoplay");
        if (!TextUtils.isEmpty(autoPlay)) {
            mAutoPlay = "1".equals(autoPlay);
        }
        else {
            mAutoPlay = false;
        }

        String enableTouch = mIntent.getStringExtra("enableUserInteraction");
        if (!TextUtils.isEmpty(enableTouch)) {
            mEnableUserInteraction = "1".equals(enableTouch);
        }
        else {
            mEnableUserInteraction = false;
        }

        String loop = mIntent.getStringExtra("loop");
        if(!TextUtils.isEmpty(loop)){
            mLoop = "1".equals(loop);
        }
        else{
            mLoop = false;
        }

        // The player is built only when a video id was given; without one the activity replies
        // UNABLE_TO_PLAY with an invalid_parameter error and finishes before any player setup.
        if (!TextUtils.isEmpty(mYTVideoId)) {
            mYTPlayerView = findViewById(getActivity().getApplicationContext().getResources().getIdentifier(
                    "youtube_player_view", "id",
                    getActivity().getApplicationContext().getPackageName()));

            initYouTubePlayerView();
        }
        else {
            // The reply copies the starting intent, so the caller gets back its own extras plus
            // the result.
            Intent returnIntent = new Intent(mIntent);
            returnIntent.putExtra("result", UNABLE_TO_PLAY);
            returnIntent.putExtra("errorMessage", "invalid_parameter");
            mActivity.setResult(UNDEFINED_RESULT, returnIntent);
            mResult = UNABLE_TO_PLAY;

            finish();
        }
    }

    private void initYouTubePlayerView() {
        // Registers the view as an observer of this activity's lifecycle so it receives the
        // activity's lifecycle events.
        getLifecycle().addObserver(mYTPlayerView);

        IFramePlayerOptions.Builder options = new IFramePlayerOptions.Builder();
        // The raw string is parsed as a URI query: "controls=0&playlist=abc&rel=0" passes
        // controls=0 and rel=0 to the player options and drops playlist. getQueryParameter returns
        // the decoded first value when a name repeats.
        if (!TextUtils.isEmpty(mQueryParameter)) {
            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.encodedQuery(mQueryParameter);
            Uri uri = uriBuilder.build();
            Iterator<String> it = uri.getQueryParameterNames().iterator();
            while (it.hasNext()) {
                String queryParam = it.next();
                switch (queryParam) {
                    case "playlist":
                        break;
                    default:
                        options.addString(queryParam, uri.getQueryParameter(queryParam));
                        break;
                }
            }

        }

        AbstractYouTubePlayerListener youTubePlayerListener = new AbstractYouTubePlayerListener() {
            @Override
            public void onError(YouTubePlayer youTubePlayer, PlayerConstants.PlayerError error) {
                super.onError(youTubePlayer, error);
                Log.e(TAG, "PlayerError : " + error);
                // The error result is posted to the main looper so that setting the result and
                // finishing run on the UI thread.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Intent returnIntent = new Intent(mIntent);
                        returnIntent.putExtra("result", UNABLE_TO_PLAY);
                        mActivity.setResult(UNDEFINED_RESULT, returnIntent);
                        mResult = UNABLE_TO_PLAY;

                        finish();
                    }
                });
            }

            @Override
            public void onReady(YouTubePlayer youTubePlayer) {
                // play uses mercuryWebVideoPlayerUiController, which is assigned only further down
                // in initYouTubePlayerView, so onReady must arrive after that assignment.
                play(youTubePlayer);
            }

            @Override
            public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) {
                super.onStateChange(youTubePlayer, state);
                Log.i(TAG, "PlayerState : "+state);
                switch (state){
                    case ENDED:
                        // Without looping, the end of playback reports VIDEO_PLAY_FINISHED. With
                        // looping, the video is loaded or cued again from 0 seconds, and the
                        // close-button logic starts again with it.
                        if(!mLoop){
                            onFinishVideo();
                        }
                        else{
                            play(youTubePlayer);
                        }
                        break;
                }
            }
        };

        mYTPlayerView.initializePlayer(youTubePlayerListener, true, options.build());
        // Hides the view's default controls before the custom control layout is inflated.
        mYTPlayerView.getPlayerUiController().showUi(false);
        View customPlayerUi = mYTPlayerView.inflateCustomPlayerUi(
            getActivity().getApplicationContext().getResources().getIdentifier("promotion_video_control_dialog", "layout", getActivity().getApplicationContext().getPackageName())
        );
        YouTubePlayer youTubePlayer = mYTPlayerView.getYouTubePlayer();
        MercuryWebVideoPlayerUiController.PlayerUiControllerListener listener = new MercuryWebVideoPlayerUiController.PlayerUiControllerListener() {
            @Override
            public void onCloseButton() {
                onCancelVideo();
            }
        };
        mercuryWebVideoPlayerUiController = new MercuryWebVideoPlayerUiController(customPlayerUi, youTubePlayer, listener);
        mercuryWebVideoPlayerUiController.setDelayToHideCloseButton(mDelayToHideCloseButton);
        mercuryWebVideoPlayerUiController.setDelayToShowCloseButton(mDelayToShowCloseButton);
        mercuryWebVideoPlayerUiController.setEnableUserInteraction(mEnableUserInteraction);
        // The controller is added as a player listener only after its delays and interaction flag
        // are set.
        mYTPlayerView.addYouTubePlayerListener(mercuryWebVideoPlayerUiController);

        mYTPlayerView.enterFullScreen();
    }

    private void play(YouTubePlayer youTubePlayer){
        // Autoplay loads and starts the video and shows the close button only after the show
        // delay. Otherwise the video is only cued and the button shows at once, with the hide
        // delay still applying.
        if (mAutoPlay) {
            youTubePlayer.loadVideo(mYTVideoId, 0);
            mercuryWebVideoPlayerUiController.setCloseButtonShowTimer();
        } else {
            youTubePlayer.cueVideo(mYTVideoId, 0);
            mercuryWebVideoPlayerUiController.showCloseButton();
        }
    }

    /**
     * Called when the close button is tapped. It posts the cancel result to the main looper so
     * that it runs on the UI thread whichever thread calls it.
     */
    public void onCancelVideo() {
        Handler mainHandler = new Handler(getMainLooper());

        Runnable onCancelVideoRunnable = new Runnable() {
            @Override
            public void run() {
                Intent returnIntent = new Intent(mIntent);
                returnIntent.putExtra("result", VIDEO_PLAY_CANCELED);
                mActivity.setResult(UNDEFINED_RESULT, returnIntent);
                mResult = VIDEO_PLAY_CANCELED;

                finish();
            }
        };
        mainHandler.post(onCancelVideoRunnable);
    }

    /**
     * Reached from the ENDED state when looping is off.
     */
    public void onFinishVideo() {
        Handler mainHandler = new Handler(getMainLooper());

        Runnable onFinishVideoRunnable = new Runnable() {
            @Override
            public void run() {
                Intent returnIntent = new Intent(mIntent);
                returnIntent.putExtra("result", VIDEO_PLAY_FINISHED);
                mActivity.setResult(UNDEFINED_RESULT, returnIntent);
                mResult = VIDEO_PLAY_FINISHED;

                finish();
            }
        };
        mainHandler.post(onFinishVideoRunnable);
    }

    /**
     * 결과가 정해지지 않은 채 종료되면 UNDEFINED_RESULT 를 결과로 전달합니다.
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy()");
        // Writing only when mResult is still undefined keeps an outcome already set by an exit
        // path from being overwritten.
        if (mResult == UNDEFINED_RESULT) {
            Intent returnIntent = new Intent(mIntent);
            returnIntent.putExtra("result", UNDEFINED_RESULT);
            mActivity.setResult(UNDEFINED_RESULT, returnIntent);
        }
        super.onDestroy();
    }

    /**
     * Lazily caches Mercury.getMercuryActivity(). Its application context is used only to resolve
     * resources by name, so that activity must be non-null before onCreate runs.
     */
    private Activity getActivity() {
        if (this.activity == null) {
            this.activity = Mercury.getMercuryActivity();
        }
        return activity;
    }
}

// Stand-in for the product's fork of a YouTube player view: a plain layout that plays no video; loading or cueing a video reports its id and the PLAYING or VIDEO_CUED state, and it never ends by itself.
package com.prilerex.androidyoutubeplayer.player.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.LifecycleObserver;

import com.prilerex.androidyoutubeplayer.player.PlayerConstants;
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer;
import com.prilerex.androidyoutubeplayer.player.listeners.YouTubePlayerListener;
import com.prilerex.androidyoutubeplayer.player.options.IFramePlayerOptions;
import com.prilerex.androidyoutubeplayer.ui.PlayerUiController;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlayerView extends FrameLayout implements LifecycleObserver {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<YouTubePlayerListener> listeners = new ArrayList<>();
    private final YouTubePlayer player = new YouTubePlayer() {
        @Override
        public void loadVideo(String videoId, float startSeconds) {
            start(videoId, PlayerConstants.PlayerState.PLAYING);
        }

        @Override
        public void cueVideo(String videoId, float startSeconds) {
            start(videoId, PlayerConstants.PlayerState.VIDEO_CUED);
        }
    };
    /** The stand-in has no built-in controls, so there is nothing to show or hide. */
    private final PlayerUiController defaultUi = new PlayerUiController() {
        @Override
        public PlayerUiController showUi(Boolean show) {
            return this;
        }
    };
    private boolean initialized;

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The player is ready (onReady) once the call returns, on the main thread. */
    public void initializePlayer(YouTubePlayerListener listener, boolean handleNetworkEvents,
                                 IFramePlayerOptions options) {
        initialized = true;
        addYouTubePlayerListener(listener);
        mainHandler.post(() -> {
            for (YouTubePlayerListener l : new ArrayList<>(listeners)) {
                l.onReady(player);
            }
        });
    }

    public PlayerUiController getPlayerUiController() {
        return defaultUi;
    }

    /** Inflates layoutId over the player and returns its root. */
    public View inflateCustomPlayerUi(int layoutId) {
        View ui = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        addView(ui);
        return ui;
    }

    /** The player, once initializePlayer has been called; null before. */
    public YouTubePlayer getYouTubePlayer() {
        return initialized ? player : null;
    }

    public boolean addYouTubePlayerListener(YouTubePlayerListener listener) {
        return listener != null && !listeners.contains(listener) && listeners.add(listener);
    }

    /** Fills the parent. */
    public void enterFullScreen() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(params);
        }
    }

    private void start(String videoId, PlayerConstants.PlayerState state) {
        mainHandler.post(() -> {
            for (YouTubePlayerListener l : new ArrayList<>(listeners)) {
                l.onVideoId(player, videoId);
                l.onStateChange(player, state);
            }
        });
    }
}

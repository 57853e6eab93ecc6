// Stand-in for the product's fork of a YouTube player (no video is played): player events.
package com.prilerex.androidyoutubeplayer.player.listeners;

import com.prilerex.androidyoutubeplayer.player.PlayerConstants;
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer;

public interface YouTubePlayerListener {
    void onReady(YouTubePlayer youTubePlayer);

    void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state);

    void onError(YouTubePlayer youTubePlayer, PlayerConstants.PlayerError error);

    void onCurrentSecond(YouTubePlayer youTubePlayer, Float second);

    void onVideoLoadedFraction(YouTubePlayer youTubePlayer, Float loadedFraction);

    void onVideoId(YouTubePlayer youTubePlayer, String videoId);
}

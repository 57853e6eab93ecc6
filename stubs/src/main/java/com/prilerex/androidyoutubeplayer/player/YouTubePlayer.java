// Stand-in for the product's fork of a YouTube player (no video is played): the player's controls.
package com.prilerex.androidyoutubeplayer.player;

public interface YouTubePlayer {
    void loadVideo(String videoId, float startSeconds);

    void cueVideo(String videoId, float startSeconds);
}

// Stand-in for the product's fork of a YouTube player (no video is played): player states and errors.
package com.prilerex.androidyoutubeplayer.player;

public final class PlayerConstants {
    public enum PlayerState { VIDEO_CUED, PLAYING, ENDED }

    public enum PlayerError { }

    private PlayerConstants() {
    }
}

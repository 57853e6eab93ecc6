// Stand-in for the product's fork of a YouTube player (no video is played): the player's controls overlay.
package com.prilerex.androidyoutubeplayer.ui;

public interface PlayerUiController {
    PlayerUiController showUi(Boolean show);
}

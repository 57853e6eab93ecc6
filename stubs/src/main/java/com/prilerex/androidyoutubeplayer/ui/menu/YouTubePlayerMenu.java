// Stand-in for the product's fork of a YouTube player (no video is played): the player's menu.
package com.prilerex.androidyoutubeplayer.ui.menu;

import android.view.MenuItem;
import android.view.View;

public interface YouTubePlayerMenu {
    void show(View anchor);

    void dismiss();

    YouTubePlayerMenu addItem(MenuItem menuItem);

    YouTubePlayerMenu removeItem(MenuItem menuItem);

    YouTubePlayerMenu removeItem(int index);
}

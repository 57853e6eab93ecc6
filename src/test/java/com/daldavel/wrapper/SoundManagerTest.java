/*
 * Plays a sound through the SoundManager singleton after MainActivity has been set up, with
 * Robolectric's MediaPlayer told that any source is a playable media. A create listener collects
 * each MediaPlayer made, so the test can see that exactly one was made and that it is playing.
 * Each test destroys the sound it created.
 */
package com.daldavel.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common.MainActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Sound for native code: a sound of the game's assets opens and plays through SoundManager. */
@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {

    @Test
    public void backgroundMusicOpensFromTheAssetsAndPlays() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric's MediaPlayer plays whatever it is told the media is.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        final List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        SoundManager sound = SoundManager.getInstance();
        int id = sound.SoundCreate("placeholder", true);
        // The returned id is what SoundPlay, GetCurrentPlaying and SoundDestroy then take.
        assertTrue(id >= 1000);
        assertEquals(0, sound.SoundPlay(id, false));
        // Lets the work that SoundPlay queued on the main looper run before the player is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        // true here asks for the current background sound, which must be the one just played.
        assertEquals(id, sound.GetCurrentPlaying(true));
        sound.SoundDestroy(id);
    }

    @Test
    public void aSoundNotYetPlayedIsStopped() {
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        SoundManager sound = SoundManager.getInstance();
        int id = sound.SoundCreate("placeholder", true);
        // A sound that was created but never played reports STATE_STOP.
        assertEquals(SoundManager.STATE_STOP, sound.GetCurrentState(id));
        sound.SoundDestroy(id);
    }
}

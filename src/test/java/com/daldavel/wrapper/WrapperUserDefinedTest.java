/*
 * Calls WrapperUserDefined's static helpers directly, passing text as UTF-8 byte arrays. It checks
 * what they do through Robolectric shadows: dialogs shown and dismissed, activities started with
 * their intents, a broadcast sent, and a text image measured. Each test calls start() first, which
 * launches the app against a newly started HiveStandInServer. The helpers work through the
 * activity that launch hands over, so start() has to come before any of them.
 */
package com.daldavel.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common.MainActivity;
import com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common.StartApp;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import standin.server.HiveStandInServer;

/** The helpers native code calls in WrapperUserDefined, called the way it calls them. */
@RunWith(RobolectricTestRunner.class)
public class WrapperUserDefinedTest {

    /**
     * Most helpers take their text as byte arrays, so every string passed to them goes through
     * this.
     */
    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** The app hands itself to WrapperUserDefined when it starts. */
    private MainActivity start() throws Exception {
        return StartApp.launch(HiveStandInServer.start());
    }

    @Test
    public void dialogsShowTheGamesMessages() throws Exception {
        start();
        // No looper idle is needed: the newest dialog is already showing, and KillProgressDialog
        // dismisses that same instance.
        WrapperUserDefined.ShowProgressDialog(utf8("Loading"));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Loading", shadowOf(progress).getMessage().toString());
        WrapperUserDefined.KillProgressDialog();
        assertFalse(progress.isShowing());

        WrapperUserDefined.popupMsgBox(utf8("Stage clear"));
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(box.isShowing());
        // The title comes from popupMsgBox itself; only the message comes from the bytes passed
        // in.
        assertEquals("TOWER DEFENSE", shadowOf(box).getTitle().toString());
        assertEquals("Stage clear", shadowOf(box).getMessage().toString());
    }

    @Test
    public void reviewMoreGamesMailAndOtherMusicSendTheirIntents() throws Exception {
        MainActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);

        // Review opens the given bytes as a VIEW URI. getNextStartedActivity takes intents from
        // the shadow's queue in start order, so each helper's intent is read right after that
        // helper is called.
        WrapperUserDefined.Review(utf8("https://store.example/app"));
        Intent review = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals(Uri.parse("https://store.example/app"), review.getData());

        // GotoMoreGames takes no arguments. Only the scheme and host of the link it opens are
        // checked.
        WrapperUserDefined.GotoMoreGames();
        Uri moreGames = shadow.getNextStartedActivity().getData();
        assertEquals("https", moreGames.getScheme());
        assertEquals("play.google.com", moreGames.getHost());

        // Unlike the other helpers, jNative_SendMail takes Java Strings. The address arrives as
        // the first entry of the EXTRA_EMAIL array.
        WrapperUserDefined.jNative_SendMail("help@game.example", "Bug", "It froze");
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("help@game.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("It froze", mail.getStringExtra(Intent.EXTRA_TEXT));

        // StopOtherSound sends a broadcast instead of starting an activity. The newest broadcast
        // the application recorded must carry command "pause".
        WrapperUserDefined.StopOtherSound();
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        assertEquals("pause", sent.get(sent.size() - 1).getStringExtra("command"));
    }

    @Test
    public void textImageIsMeasuredAndHandedToNativeCode() throws Exception {
        start();
        // The result packs the width into the high 16 bits and the height into the low 16 bits.
        // For example, 0x00C80018 would mean 200 wide by 24 high. The second argument, 256, caps
        // the width.
        int size = WrapperUserDefined.MakeTextImage(utf8("Wave 3 begins"), 256, 1, 20, 0);
        // The unsigned shift keeps the width from turning negative if the top bit is set.
        int width = size >>> 16, height = size & 0xFFFF;
        assertTrue(width > 0 && width <= 256);
        assertTrue(height > 0);
    }

    @Test
    public void wideTextImageIsMadeInEveryAlignment() throws Exception {
        start();
        // Alignments 0, 1 and 2 each run with a 1500 limit, far wider than the first test's 256.
        // Each must give a width inside that limit.
        for (int align = 0; align <= 2; align++) {
            int size = WrapperUserDefined.MakeTextImage(utf8("Wave 3 begins"), 1500, align, 20, 0);
            int width = size >>> 16;
            assertTrue(width > 0 && width <= 1500);
        }
    }
}

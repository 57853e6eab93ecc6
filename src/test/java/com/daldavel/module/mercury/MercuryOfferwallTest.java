/*
 * Drives the mercury promotion views, its video and popup screens, and the offerwall the way
 * native code and the Unity plugin do, then checks what reaches each side. Native callbacks are
 * set through callAsNative with a long handle. Each report to native code shows up as an entry in
 * game.queued, and Unity reports show up in UnityPlayer.sentMessages. Screens started for a result
 * are taken from the activity's shadow and built with Robolectric, and their results are handed
 * back by hand. findMercuryView walks the decor view to find what showPromotion added.
 */
package com.daldavel.module.mercury;

import static com.daldavel.module.ModuleTestSupport.callAsNative;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldavel.module.ModuleTestSupport;
import com.daldavel.module.mercury.unityplugin.MercuryUnityPlugin;
import com.daldavel.module.offerwall.Offerwall;
import com.galvivo.ui.HiveUiActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MercuryOfferwallTest {

    /**
     * Depth-first search that returns the first MercuryView at or under view, or null when there
     * is none.
     */
    private static MercuryView findMercuryView(View view) {
        if (view instanceof MercuryView) return (MercuryView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MercuryView found = findMercuryView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void mercuryOpensTheServersViewsOverTheGameAndReportsOpenAndCloseToNativeCode() throws Exception {
        try (ModuleTestSupport game = new ModuleTestSupport()) {
            game.startSdk();
            Mercury mercury = new Mercury(game.activity, game.view);
            callAsNative(mercury, "jniSetCallBack", 21L);
            mercury.showPromotion(1, true);
            // Waits until at least one report has been queued; the lambda gives null while the
            // queue is empty.
            ModuleTestSupport.await(() -> game.queued.isEmpty() ? null : game.queued);

            View content = game.activity.getWindow().getDecorView();
            MercuryView shown = findMercuryView(content);
            assertNotNull(shown);
            // Closing one view may uncover another, so the loop closes views until none is found;
            // the test then expects exactly two queued reports.
            while (shown != null) {
                mercury.shouldViewClosed(shown);
                shown = findMercuryView(content);
            }
            assertEquals(2, game.queued.size());
        }
    }

    /** A videoplay link in a view of the mercury, then the end of the video screen it started. */
    private static void playVideo(ModuleTestSupport game, Mercury mercury) {
        // The link's query holds pipe-separated fields ending in the video's address; processing
        // it starts MercuryVideoActivity for a result.
        new MercuryViewFullscreen(mercury, game.activity, "", mercury)
                .processMercuryScheme("c2smercury://videoplay?201|0|0|https://youtu.be/abc");
        ShadowActivity.IntentForResult started = shadowOf(game.activity).getNextStartedActivityForResult();
        // Robolectric does not run the started activity, so it is built from the very intent the
        // view sent.
        MercuryVideoActivity video = Robolectric.buildActivity(MercuryVideoActivity.class, started.intent).setup().get();
        video.onFinishVideo();
        // Runs what is queued on the main looper, so the video's result code and intent are set
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The video's result is handed back to the game activity by hand, and that is how the
        // finish reaches the mercury.
        shadowOf(game.activity).receiveResult(started.intent, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
    }

    @Test
    public void videoEndReachesNativeCodeAndTheUnityPlugin() throws Exception {
        try (ModuleTestSupport game = new ModuleTestSupport()) {
            Mercury mercury = new Mercury(game.activity, game.view);
            callAsNative(mercury, "jniSetCallBack", 21L);
            playVideo(game, mercury);
            assertEquals(2, game.queued.size()); // playback started, playback finished

            // Cleared, so index 1 below is the second message of this Unity round.
            UnityPlayer.sentMessages.clear();
            MercuryUnityPlugin plugin = new MercuryUnityPlugin(game.activity);
            plugin.setUnityCallBack("Mercury");
            // The plugin is passed as the mercury, so the same playback reports through
            // UnitySendMessage to the "Mercury" object instead of the native queue.
            playVideo(game, plugin);
            assertArrayEquals(new String[] {"Mercury", "setMercuryCallback", "22"}, UnityPlayer.sentMessages.get(1));
        }
    }

    @Test
    public void aYoutubeVideoWithoutAHideDelayKeepsItsCloseButtonShown() throws Exception {
        try (ModuleTestSupport game = new ModuleTestSupport()) {
            Mercury mercury = new Mercury(game.activity, game.view);
            // A youtube link in query form with no hide delay; the web video screen it starts must
            // show its close button at once.
            new MercuryViewFullscreen(mercury, game.activity, "", mercury)
                    .processMercuryScheme("c2smercury://videoplay/youtube?pid=201&video_id=abc");
            Intent started = shadowOf(game.activity).getNextStartedActivityForResult().intent;
            MercuryWebVideoActivity video = Robolectric.buildActivity(MercuryWebVideoActivity.class, started).setup().get();
            // Runs anything queued on the main looper before the button's visibility is read.
            shadowOf(Looper.getMainLooper()).idle();
            // The id is looked up by name at run time rather than through an R class.
            View close = video.findViewById(video.getResources().getIdentifier("iv_close_button", "id", video.getPackageName()));
            assertEquals(View.VISIBLE, close.getVisibility());
        }
    }

    @Test
    public void aBrowserLinkWithNoBrowserToOpenItDoesNotCrash() throws Exception {
        try (ModuleTestSupport game = new ModuleTestSupport()) {
            Mercury mercury = new Mercury(game.activity, game.view);
            // With checkActivities on, starting an intent that no activity resolves throws, as on
            // a device without a browser; processMercuryScheme must still return true.
            shadowOf(game.activity.getApplication()).checkActivities(true);
            assertTrue(new MercuryViewFullscreen(mercury, game.activity, "", mercury)
                    .processMercuryScheme("c2smercury://gobrowser?0|https://www.example.com"));
        }
    }

    @Test
    public void reviewPopupShowsItsTextsAndTakesTheUsersChoice() throws Exception {
        try (ModuleTestSupport game = new ModuleTestSupport()) {
            new Mercury(game.activity, game.view);
            MercuryPopupDialog popup = new MercuryPopupDialog(game.activity, MercuryPopupDialog.MERCURY_POPUP_REVIEW,
                    "Enjoying the game?", "Rate it", "Later", "No", "Rate");
            popup.show();
            ViewGroup content = popup.findViewById(android.R.id.content);
            // The popup layout's second child holds the buttons; the third of them carries the
            // last text passed, "Rate".
            ViewGroup buttons = (ViewGroup) ((MercuryPopupLayout) content.getChildAt(0)).getChildAt(1);
            assertEquals("Rate", ((TextView) buttons.getChildAt(2)).getText().toString());
            buttons.getChildAt(2).performClick();
            assertFalse(popup.isShowing());
            // That click closes the dialog and records "ok" as the review answer.
            assertEquals("ok", popup.getUserInput(MercuryPopupDialog.MERCURY_POPUP_REVIEW));
        }
    }

    @Test
    public void offerwallReportsItsStateToNativeCodeAndOpensTheSdksOfferwall() throws Exception {
        try (ModuleTestSupport game = new ModuleTestSupport()) {
            game.startSdk();
            Offerwall offerwall = new Offerwall(game.activity, game.view);
            // Initialized as native code does it, with an empty string, false and a callback
            // handle; its state report is the one queued entry.
            callAsNative(offerwall, "jniInitializeOfferwall", "", false, 22L);
            assertEquals(1, game.queued.size());

            offerwall.show();
            // The offerwall activity is not started at once, so the started intent is awaited.
            Intent started = ModuleTestSupport.await(() -> shadowOf(game.activity).getNextStartedActivity());
            assertEquals(HiveUiActivity.class.getName(), started.getComponent().getClassName());
        }
    }
}

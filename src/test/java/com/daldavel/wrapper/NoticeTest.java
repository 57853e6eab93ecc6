package com.daldavel.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common.MainActivity;
import com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common.StartApp;
import com.daldavel.wrapper.module.Notice;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.server.HiveStandInServer;

/** The notice banner (wrapper.module.Notice) as native code drives it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

    /** Waits for the Notice thread kept in the named field (its server calls run on their own threads). */
    private static void join(String field) throws Exception {
        // The field is static, hence get(null). If no thread was ever stored, the cast value is
        // null and join throws NullPointerException.
        Field thread = Notice.class.getDeclaredField(field);
        thread.setAccessible(true);
        ((Thread) thread.get(null)).join(10000);
    }

    @Test
    public void theServersBannersShowAndAClickEarnsItsReward() throws Exception {
        HiveStandInServer server = HiveStandInServer.start();
        MainActivity activity = StartApp.launch(server);
        // The GL thread's part, which Robolectric has no surface for: native init with the screen facts.
        activity.wrapperRenderer.onSurfaceCreated(null, null);
        Notice notice = activity.wrapperNotice;

        // Its server call runs on sendThread. The join waits for that call before the looper runs
        // what it posted.
        notice.initializeNotice(0, 1, 24);
        join("sendThread");
        shadowOf(Looper.getMainLooper()).idle();
        notice.showNotice();
        // The bar slides in; its banners are new, so it opens by itself and reports the open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The field is read afresh, so this waits for the thread that sends the open report.
        join("sendThread");
        assertTrue(notice.bannerState());
        assertEquals(1, server.noticeCalls("open.c2s", 501, 1));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The bar is the last child added to the content view, and its second child holds the
        // banners.
        ViewGroup bar = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        ImageView banner = (ImageView) ((ViewGroup) bar.getChildAt(1)).getChildAt(0);
        // Checks the decoded bitmap's width, not the view's.
        assertEquals(300, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());

        banner.performClick();
        join("sendThread");
        assertEquals(1, server.noticeCalls("action.c2s", 501, 1));
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.othergame"),
                shadowOf(activity).getNextStartedActivity().getData());
        // Back in the game, the reward the click earned is claimed and handed out once.
        notice.resume();
        join("rewardThread");
        // The reward is handed out once: a second read gives 0.
        assertEquals(30, notice.getReward());
        assertEquals(0, notice.getReward());
    }

    @Test
    public void padOrientationOnASmallScreenGivesTheBannerASize() throws Exception {
        MainActivity activity = StartApp.launch(HiveStandInServer.start());
        activity.wrapperRenderer.onSurfaceCreated(null, null);
        Notice notice = activity.wrapperNotice;

        notice.initializeNotice(5, 1, 24); // 5: pad orientation; the screen is 320 px wide
        join("sendThread");
        shadowOf(Looper.getMainLooper()).idle();
        notice.showNotice();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        join("sendThread");
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup bar = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        ImageView banner = (ImageView) ((ViewGroup) bar.getChildAt(1)).getChildAt(0);
        // MATCH_PARENT (-1) and WRAP_CONTENT (-2) fail this check; only an explicit pixel width
        // passes.
        assertTrue(banner.getLayoutParams().width > 0);
    }
}

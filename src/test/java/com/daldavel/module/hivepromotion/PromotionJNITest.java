/*
 * Signs the SDK in, then calls PromotionJNI's private native entry points through callAsNative.
 * Each answer is queued on the game view, and showing also opens the SDK's PromotionDialog.
 */
package com.daldavel.module.hivepromotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daldavel.module.ModuleTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.PromotionDialog;

@RunWith(RobolectricTestRunner.class)
public class PromotionJNITest {

    @Test
    public void nativeShowAndInfoCallsReachTheSdkAndAnswerThroughTheView() throws Exception {
        try (ModuleTestSupport game = new ModuleTestSupport()) {
            game.startSdk();
            PromotionJNI promotion = new PromotionJNI(game.activity, game.view);

            ModuleTestSupport.callAsNative(promotion, "jniGetBadgeInfo", 11L);
            // The badge request answers by queuing one event; await waits until the queue is no
            // longer empty.
            ModuleTestSupport.await(() -> game.queued.isEmpty() ? null : game.queued);

            ModuleTestSupport.callAsNative(promotion, "jniShowPromotion", 0, true, 12L);
            ModuleTestSupport.await(() -> game.queued.size() < 2 ? null : game.queued);
            // The show call's answer is the second queued event, so the count is exactly two.
            assertEquals(2, game.queued.size());
            // The SDK's promotion dialog shows the banners; its opening was the answer.
            assertTrue(ShadowDialog.getLatestDialog() instanceof PromotionDialog);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
    }
}

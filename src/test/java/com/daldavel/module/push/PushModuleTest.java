/*
 * Registers local pushes, then lets Robolectric's alarm manager and main looper run past their
 * delay to see which side hears them. The first registration, from JSON, goes to a Java
 * PushCallback that records kind, id and remaining count. After registerCallbackHandler is given a
 * long handle, the second registration is queued on the game view instead. Auto-scheduling is on
 * for the test and switched off at its end.
 */
package com.daldavel.module.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.daldavel.module.ModuleTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PushModuleTest {

    @Test
    public void localPushReachesTheJavaCallbackThenTheNativeOneThroughTheView() throws Exception {
        try (ModuleTestSupport game = new ModuleTestSupport()) {
            // Alarms fire by themselves once the looper's clock passes them, so idleFor can
            // trigger the push.
            ShadowAlarmManager.setAutoSchedule(true);
            Push push = Push.getInstance(game.activity);
            push.setUseCLibrary(game.view);
            push.setPush(Push.PUSH_TRUE);

            // Kind, push id and remaining count of the last local push the Java callback received.
            final int[] received = new int[3];
            push.registerCallbackHandler(new PushCallback() {
                @Override
                public void onReceivedGCMPush(int pushId, int remain) {
                    received[0] = Push.GCMPush;
                }

                @Override
                public void onReceivedLocalPush(int pushId, int remain) {
                    received[0] = Push.LocalPush;
                    received[1] = pushId;
                    received[2] = remain;
                }
            });
            push.registerLocalpush("{\"noticeID\":5,\"title\":\"Wave\",\"msg\":\"Your towers are ready\",\"after\":30}");
            // One second past the 30 seconds given in "after".
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            assertArrayEquals(new int[]{Push.LocalPush, 5, 0}, received);

            // As native code registers: the result is queued on the game view for the native notifier.
            push.registerCallbackHandler(42L);
            push.registerLocalpush(6, "Wave", "Again", "ticker", "", "", "", "", 10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertEquals(1, game.queued.size());
            // Still 5, because the second push went to the native side and not to the Java
            // callback.
            assertEquals(5, received[1]);
            push.unRegisterCallbackHandler();
            ShadowAlarmManager.setAutoSchedule(false);
        }
    }
}

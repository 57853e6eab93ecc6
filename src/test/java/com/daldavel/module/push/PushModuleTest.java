package com.daldavel.module.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.SurfaceView;

import com.daldavel.module.view.SurfaceViewWrapper;
import com.prilerex.hivecore.HiveCoreInitProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushModuleTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Push.getInstance(context).unRegisterCallbackHandler();
        ShadowAlarmManager.setAutoSchedule(false);
    }

    @Test
    public void localPushReachesTheJavaCallbackThenTheNativeOneThroughTheView() {
        System.loadLibrary("game");
        HiveCoreInitProvider.setInitContext(context);
        ShadowAlarmManager.setAutoSchedule(true);
        final List<Runnable> queued = new ArrayList<>();
        Push push = Push.getInstance(context);
        push.setUseCLibrary(new SurfaceViewWrapper(new SurfaceView(context)) {
            @Override
            public void queueEvent(Runnable r) {
                queued.add(r);
                r.run();
            }
        });
        push.setPush(Push.PUSH_TRUE);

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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertArrayEquals(new int[]{Push.LocalPush, 5, 0}, received);

        // As native code registers: the result is queued on the game view for the native notifier.
        push.registerCallbackHandler(42L);
        push.registerLocalpush(6, "Wave", "Again", "ticker", "", "", "", "", 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(1, queued.size());
        assertEquals(5, received[1]);
    }
}

package com.daldavel.module;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceView;

import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.view.SurfaceViewWrapper;
import com.galvivo.HiveActivity;
import com.prilerex.hivecore.Configuration;
import com.prilerex.hivecore.HiveCoreInitProvider;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.server.HiveStandInServer;

/**
 * The game's side of a module test: the stand-in server behind the SDK's server setting, a started
 * activity, and a game view that records what the modules queue for native code (and runs it, as
 * MainActivity's view does).
 */
public class ModuleTestSupport implements AutoCloseable {
    public final HiveStandInServer server;
    private final String mirrorUrl = Configuration.INSTANCE.getMirrorUrl();
    public final Activity activity;
    public final List<Runnable> queued = new ArrayList<>();
    public final SurfaceViewWrapper view;

    public ModuleTestSupport() throws java.io.IOException {
        System.loadLibrary("game");
        server = HiveStandInServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        HiveCoreInitProvider.setInitContext(activity);
        Configuration.INSTANCE.setMirrorUrl(server.url());
        Configuration.INSTANCE.setAppId("com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common");
        HiveActivity.onCreate(activity, null);
        HiveActivity.onResume(activity);
        view = new SurfaceViewWrapper(new SurfaceView(activity)) {
            @Override
            public void queueEvent(Runnable r) {
                queued.add(r);
                r.run();
            }
        };
    }

    /** Sets the SDK up the way the game does, through ActiveUser.start; the device gets its DID. */
    public void startSdk() {
        final Integer[] started = new Integer[1];
        ActiveUser activeUser = new ActiveUser(activity);
        activeUser.setActiveUserNotifier(r -> started[0] = r);
        activeUser.start();
        await(() -> started[0]);
    }

    /** Runs the main looper until the answer is there (the SDK's requests run on threads). */
    public static <T> T await(Callable<T> answer) {
        try {
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                T value = answer.call();
                if (value != null) return value;
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("no answer");
        return null;
    }

    @Override
    public void close() {
        Configuration.INSTANCE.setMirrorUrl(mirrorUrl);
        server.stop();
    }
}

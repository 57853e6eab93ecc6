package com.daldavel.module;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceView;

import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.view.SurfaceViewWrapper;
import com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common.MainActivity;
import com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common.StartApp;
import com.prilerex.hivecore.Configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.server.HiveStandInServer;

/**
 * The game's side of a module test: the app started as the start command starts it (the SDK's
 * server setting at the stand-in server), and a game view that records what the modules queue
 * for native code (and runs it, as MainActivity's view does).
 */
public class ModuleTestSupport implements AutoCloseable {
    public final HiveStandInServer server;
    /**
     * Saved before StartApp points the SDK's server at the test server; close restores it so later
     * tests start from the same URL.
     */
    private final String mirrorUrl = Configuration.INSTANCE.getMirrorUrl();
    /**
     * close restores this handler, so one installed during the app start does not outlive the
     * test.
     */
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    public final MainActivity activity;
    public final List<Runnable> queued = new ArrayList<>();
    public final SurfaceViewWrapper view;

    public ModuleTestSupport() throws java.io.IOException {
        server = HiveStandInServer.start();
        activity = StartApp.launch(server);
        view = new SurfaceViewWrapper(new SurfaceView(activity)) {
            @Override
            public void queueEvent(Runnable r) {
                // Recorded before running, so the count includes a runnable even when it throws.
                queued.add(r);
                // Runs at once on the calling thread, where native code's view would run it later
                // on its own thread.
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
        // Returns once the notifier reports any result code; an Integer slot lets null mean no
        // answer yet.
        await(() -> started[0]);
    }

    /** Calls a private method the way native code calls it. */
    public static Object callAsNative(Object target, String name, Object... args) throws Exception {
        for (java.lang.reflect.Method method : target.getClass().getDeclaredMethods()) {
            // Matches by name and argument count only; with overloads, whichever
            // getDeclaredMethods lists first is used, and invoke throws if the argument types do
            // not fit.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs the main looper until the answer is there (the SDK's requests run on threads). */
    public static <T> T await(Callable<T> answer) {
        try {
            // At most 500 rounds with 10 ms sleeps, about five seconds plus looper time, before
            // the test fails.
            for (int i = 0; i < 500; i++) {
                // Answers the SDK posts to the main looper are only delivered when it is idled
                // here.
                shadowOf(Looper.getMainLooper()).idle();
                T value = answer.call();
                if (value != null) return value;
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // An exception from the check fails the test as an AssertionError.
            throw new AssertionError(e);
        }
        fail("no answer");
        // fail throws, so this return is never reached.
        return null;
    }

    @Override
    public void close() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
        Configuration.INSTANCE.setMirrorUrl(mirrorUrl);
        server.stop();
    }
}

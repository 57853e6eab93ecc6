package com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import com.unity3d.player.UnityPlayer;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.server.HiveStandInServer;

/**
 * Unity's part, as a game's C# script does it through AndroidJavaObject: creates a plug-in by its
 * class name with the game's activity, calls its methods by name, and waits for the message the
 * plug-in sends back through UnityPlayer.UnitySendMessage (the stand-in prints it). Not named
 * *Test, so the normal test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(UnityExample.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void callAPlugin() throws Exception {
        // The default handler is process-wide. It is put back at the end, so the app's run cannot
        // leave its own in place.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        HiveStandInServer server = HiveStandInServer.start();
        Activity activity = StartApp.launch(server);
        // var plugin = new AndroidJavaObject("com.daldavel.module.activeuser.plugin.ActiveUserPlugin", activity);
        Object plugin = Class.forName("com.daldavel.module.activeuser.plugin.ActiveUserPlugin")
                .getConstructor(Activity.class).newInstance(activity);
        // plugin.Call("setUnityActiveUserCallback", "ActiveUser", "onActiveUserResult"); plugin.Call("start");
        call(plugin, "setUnityActiveUserCallback", "ActiveUser", "onActiveUserResult");
        call(plugin, "start");
        // At most 500 rounds of 10 ms, about five seconds, stopping once a message is sent. Idling
        // the looper lets posted work run.
        for (int i = 0; i < 500 && UnityPlayer.sentMessages.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /**
     * Takes the first method matching name and argument count, searching superclasses up to
     * Object. Types are not compared, so among overloads of equal count the first one listed wins.
     * Throws NoSuchMethodException when none matches.
     */
    private static void call(Object target, String name, Object... args) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    // Also lets non-public methods be called.
                    method.setAccessible(true);
                    method.invoke(target, args);
                    return;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}

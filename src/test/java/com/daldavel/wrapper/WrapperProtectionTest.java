/*
 * Checks that WrapperProtection shows its detection dialog when a process on the list it fetches
 * from the server is running. The test plants one running process through the ActivityManager
 * shadow, calls getDataFromWeb, then pumps the main looper until an AlertDialog appears. Showing
 * the dialog also starts a thread that sleeps and then ends the process. stopExit finds and stops
 * that thread before the test asserts.
 */
package com.daldavel.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common.MainActivity;
import com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common.StartApp;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.server.HiveStandInServer;

/** The hack-app check (WrapperProtection) as native code drives it, against the stand-in server's list. */
@RunWith(RobolectricTestRunner.class)
public class WrapperProtectionTest {

    /** Stops the thread that ends the process 5 s after the dialog shows: a test must not end it. */
    @SuppressWarnings("deprecation")
    private static void stopExit() throws InterruptedException {
        // Searches for up to 4 s, which is less than the 5 s before the exit thread wakes. The
        // loop retries because that thread may not be sleeping yet on the first pass.
        for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                String stack = Arrays.toString(thread.getValue());
                // The thread is recognised only by its stack: it is sleeping inside a
                // WrapperProtection method. Its handler is emptied first so the ThreadDeath thrown
                // by stop() is not reported as a crash.
                if (stack.contains("Thread.sleep") && stack.contains(WrapperProtection.class.getName())) {
                    thread.getKey().setUncaughtExceptionHandler((t, e) -> { });
                    thread.getKey().stop();
                    return;
                }
            }
        }
    }

    @Test
    public void anAppOnTheServersListShowsTheDetectionDialog() throws Exception {
        MainActivity activity = StartApp.launch(HiveStandInServer.start());
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        // The dialog only appears if this name is on the list the server sends.
        process.processName = "com.example.memoryeditor";
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));

        activity.wrapperProtection.getDataFromWeb();
        AlertDialog dialog = null;
        // The fetch and check run off the test thread. Each pass runs the work posted to the main
        // looper, then takes the newest AlertDialog, for up to 10 s.
        for (long end = System.currentTimeMillis() + 10000; dialog == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        // Runs before the assertion, so the exit thread is stopped even when the assertion fails.
        stopExit();
        assertTrue(dialog.isShowing());
        assertEquals("A memory hacking app is running on this device. The game will close.",
                shadowOf(dialog).getMessage().toString());
    }
}

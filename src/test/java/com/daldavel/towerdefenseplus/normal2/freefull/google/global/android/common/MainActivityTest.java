/*
 * Starts MainActivity from the package's launch intent, with the SDK's mirror URL pointed at a
 * local server, and checks what its start leaves behind. The activity must be registered with the
 * wrapper and the SDK, and its static module fields must be filled. It then takes the activity
 * through focus, a result, a permission answer, a new intent and its end. A listener registered
 * with HiveActivity records each callback so that the order can be compared, and the finally block
 * restores the URL and stops the server.
 */
package com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import com.daldavel.wrapper.kernel.CWrapperActivity;
import com.galvivo.HiveActivity;
import com.galvivo.ui.OnActivityLifecycle;
import com.prilerex.hivecore.Configuration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import standin.server.HiveStandInServer;

/** The app's start: MainActivity from its launcher intent, its modules, and its lifecycle reaching the SDK. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsFromItsLaunchIntentAndForwardsItsLifecycleToTheSdk() throws Exception {
        HiveStandInServer server = HiveStandInServer.start();
        // Kept so finally can put it back, since Configuration is a shared singleton.
        String mirrorUrl = Configuration.INSTANCE.getMirrorUrl();
        Configuration.INSTANCE.setMirrorUrl(server.url());
        final List<String> calls = new ArrayList<>();
        // Each callback appends one tag; the focus, result, permission and intent tags include
        // their argument, so the final list shows that the values were passed through.
        HiveActivity.INSTANCE.registerHiveActivityLifecycleListeners(new OnActivityLifecycle() {
            @Override public void onCreate(Activity activity, Bundle state) { calls.add("create"); }
            @Override public void onStart(Activity activity) { calls.add("start"); }
            @Override public void onResume(Activity activity) { calls.add("resume"); }
            @Override public void onNewIntent(Activity activity, Intent intent) { calls.add("intent " + intent.getAction()); }
            @Override public void onActivityResult(Activity activity, int request, int result, Intent data) { calls.add("result " + request); }
            @Override public void onRequestPermissionsResult(Activity activity, int request, String[] permissions, int[] grants) { calls.add("permissions " + request); }
            @Override public void onWindowFocusChanged(Activity activity, boolean hasFocus) { calls.add("focus " + hasFocus); }
            @Override public void onPause(Activity activity) { calls.add("pause"); }
            @Override public void onStop(Activity activity) { calls.add("stop"); }
            @Override public void onDestroy(Activity activity) { calls.add("destroy"); }
        });
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The manifest decides the launcher, and this asserts that it names MainActivity.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
            // setup runs create, start, post-create, resume and visible, which give the first
            // three tags.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
            MainActivity activity = controller.get();

            // Both the wrapper's static and the SDK's recent activity must be this very instance.
            assertSame(activity, CWrapperActivity.mActivity);
            assertSame(activity, HiveActivity.INSTANCE.getRecentActivity());
            // These statics are filled during the activity's start, and native code reaches the
            // modules through them.
            assertNotNull(MainActivity.activeuser);
            assertNotNull(MainActivity.promotionJNI);
            assertNotNull(MainActivity.offerwall);
            assertNotNull(MainActivity.inappV4);
            assertNotNull(MainActivity.push);

            controller.windowFocusChanged(true);
            // Called directly, as the system would call it; the listener should record request 7.
            activity.onActivityResult(7, Activity.RESULT_OK, null);
            activity.onRequestPermissionsResult(5, new String[] {"android.permission.CAMERA"}, new int[] {0});
            controller.newIntent(new Intent("open"));
            controller.pause().stop().destroy();

            assertEquals(Arrays.asList("create", "start", "resume", "focus true", "result 7", "permissions 5",
                    "intent open", "pause", "stop", "destroy"), calls);
        } finally {
            calls.clear();
            Configuration.INSTANCE.setMirrorUrl(mirrorUrl);
            server.stop();
        }
    }
}

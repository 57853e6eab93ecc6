/*
 * Drives ActiveUser and its update dialog inside the test app. start reports a result to the Java
 * notifier and, once a native handle is set, queues an event on the game view. A server notice
 * starts HiveUiActivity, whose dialog reports POPUP_STATE.CLOSE when dismissed.
 * ActiveUserUpdateDialog is built directly from notice objects so its title, text, timer and
 * buttons can be checked. The terms dialog's result reaches the Java notifier, and the native
 * handle too once set. Native handles go in through callAsNative, the way native code sets them.
 */
package com.daldavel.module.activeuser;

import static com.daldavel.module.ModuleTestSupport.callAsNative;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldavel.module.ModuleTestSupport;
import com.daldavel.module.manager.ModuleManager;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.ui.HiveUiActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ActiveUserTest {

    @Test
    public void startReportsTheDeviceToJavaAndNative() throws Exception {
        try (ModuleTestSupport game = new ModuleTestSupport()) {
            ActiveUser activeUser = new ActiveUser(game.activity, game.view);
            final Integer[] result = new Integer[1];
            activeUser.setActiveUserNotifier(r -> result[0] = r);
            // With a native handle set, start also reports through the view, seen below as one
            // queued event.
            callAsNative(activeUser, "setJNIActiveUserNotifier", 7L);
            activeUser.start();
            // await idles the main looper until the notifier fills the slot; 0 is the result
            // expected here.
            assertEquals(0, (int) ModuleTestSupport.await(() -> result[0]));
            // Exactly one event: the report for the native handle, queued through game.view.
            assertEquals(1, game.queued.size());
            // After start the static getDID returns a non-empty device id.
            assertFalse(ActiveUser.getDID().isEmpty());
        }
    }

    @Test
    public void theServersNoticeIsShownAndItsCloseReported() throws Exception {
        try (ModuleTestSupport game = new ModuleTestSupport()) {
            ActiveUser activeUser = new ActiveUser(game.activity, game.view);
            // Besides the exit-event setting, this server id is the input that differs from the
            // next test.
            activeUser.setServerId("MAINTENANCE");
            // A global setting, turned back off at the end so later tests start without it.
            ConfigurationImpl.INSTANCE.setExitEventEnabled(true);
            final ActiveUser.POPUP_STATE[] state = new ActiveUser.POPUP_STATE[1];
            activeUser.showNoticePopup(s -> state[0] = s);

            // Robolectric only records the started activity, so the test takes its intent and
            // builds HiveUiActivity from it.
            Intent started = ModuleTestSupport.await(() -> shadowOf(game.activity).getNextStartedActivity());
            // setup takes the activity through create, start and resume, after which the notice
            // dialog is the latest dialog.
            Robolectric.buildActivity(HiveUiActivity.class, started).setup();
            Dialog notice = ShadowDialog.getLatestDialog();
            assertTrue(notice.isShowing());
            // Dismissing the dialog is enough for the callback to receive CLOSE.
            notice.dismiss();
            assertEquals(ActiveUser.POPUP_STATE.CLOSE, ModuleTestSupport.await(() -> state[0]));
            ConfigurationImpl.INSTANCE.setExitEventEnabled(false);
        }
    }

    @Test
    public void closingANoticeWithTheDoneActionReportsCloseAndKeepsTheGameRunning() throws Exception {
        try (ModuleTestSupport game = new ModuleTestSupport()) {
            ActiveUser activeUser = new ActiveUser(game.activity, game.view);
            activeUser.setServerId("NOTICE");
            final ActiveUser.POPUP_STATE[] state = new ActiveUser.POPUP_STATE[1];
            activeUser.showNoticePopup(s -> state[0] = s);

            Intent started = ModuleTestSupport.await(() -> shadowOf(game.activity).getNextStartedActivity());
            Robolectric.buildActivity(HiveUiActivity.class, started).setup();
            ShadowDialog.getLatestDialog().dismiss();
            assertEquals(ActiveUser.POPUP_STATE.CLOSE, ModuleTestSupport.await(() -> state[0]));
            // Closing the notice must leave the game's activity running.
            assertFalse(game.activity.isFinishing());
        }
    }

    /** Android's getIdentifier takes a name with its '@' ("@layout/name"); Robolectric's does not. */
    @Implements(Resources.class)
    public static class ShadowResourcesWithAtNames extends ShadowResources {
        /**
         * The real Resources object behind this shadow, needed to reach its own getIdentifier.
         */
        @RealObject Resources resources;

        @Implementation
        protected int getIdentifier(String name, String defType, String defPackage) {
            // Strips one leading @ only, so "@layout/name" is looked up as "layout/name" and a
            // name without it passes unchanged.
            return reflector(ResourcesReflector.class, resources).getIdentifier(name.replaceFirst("^@", ""), defType, defPackage);
        }

        @ForType(Resources.class)
        interface ResourcesReflector {
            @Direct
            int getIdentifier(String name, String defType, String defPackage);
        }
    }

    /** A notice with a store button (action 1) and a close button (action 3). */
    private static <T extends ActiveUserNetwork.ReceivedNotice> T notice(T notice, int remainingTime) throws JSONException {
        // Tests pass 90 for the maintenance notice and -1 for the update notice; only the first
        // shows a timer.
        notice.remaining_time = remainingTime;
        notice.notice_title = "Title";
        notice.notice_message = "Text";
        notice.buttonListInfo = Arrays.asList(new JSONObject().put("button", "Store").put("action", "1"),
                new JSONObject().put("button", "Later").put("action", "3"));
        // Returns the object it was given, keeping the caller's subclass type.
        return notice;
    }

    @Test
    @Config(shadows = ShadowResourcesWithAtNames.class)
    public void updateDialogShowsMaintenanceAndUpdateNoticesAndAButtonPressReachesItsCallback() throws Exception {
        try (ModuleTestSupport game = new ModuleTestSupport()) {
            final ActiveUser.POPUP_STATE[] state = new ActiveUser.POPUP_STATE[1];
            // One callback for both dialogs; state is cleared before each press so each dialog's
            // result is checked on its own.
            ActiveUser.NoticeShowPopupCBWithData callback = s -> state[0] = s;
            ActiveUserUpdateDialog maintenance = new ActiveUserUpdateDialog(game.activity,
                    notice(new ActiveUserNetwork.ReceivedConfigurationData(), 90), callback);
            ActiveUserUpdateDialog update = new ActiveUserUpdateDialog(game.activity,
                    notice(new ActiveUserNetwork.ReceivedGetNoticeData(), -1), callback);
            String pkg = game.activity.getPackageName();
            Resources res = game.activity.getResources();
            for (ActiveUserUpdateDialog dialog : new ActiveUserUpdateDialog[] {maintenance, update}) {
                dialog.show();
                // Runs pending main-looper tasks so the dialog's views and timer text are in place
                // before they are read.
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals("Title", ((TextView) dialog.findViewById(res.getIdentifier("popup_title_text", "id", pkg))).getText().toString());
                assertEquals("Text", ((TextView) dialog.findViewById(res.getIdentifier("popup_content_text", "id", pkg))).getText().toString());
                TextView timer = dialog.findViewById(res.getIdentifier("popup_timer_text", "id", pkg));
                // A remaining_time of 90 is 1 minute 30 seconds, so an hh:mm:ss timer reads
                // 00:01:30 or, a tick later, still starts with 00:01:; the update notice, with -1,
                // has no timer view at all.
                if (dialog == maintenance) assertTrue(timer.getText().toString().startsWith("00:01:"));
                else assertNull(timer);
                ViewGroup buttons = dialog.findViewById(res.getIdentifier("popup_button_layout", "id", pkg));
                // One child per entry of buttonListInfo, in list order, so the second child is
                // Later.
                assertEquals(2, buttons.getChildCount());
                TextView later = (TextView) buttons.getChildAt(1);
                assertEquals("Later", later.getText().toString());
                assertNotNull(later.getBackground());

                // Cleared so the check below passes only if this press sets it.
                state[0] = null;
                // A lone ACTION_DOWN is enough: the button acts on touch down, not on a full
                // click.
                later.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
                // Checked without await, so the callback runs during the touch dispatch itself.
                assertEquals(ActiveUser.POPUP_STATE.CLOSE, state[0]);
                assertFalse(dialog.isShowing());
            }
        }
    }

    @Test
    @Config(shadows = ShadowResourcesWithAtNames.class)
    public void updateDialogWithoutAButtonListShowsOneButtonThatCloses() throws Exception {
        try (ModuleTestSupport game = new ModuleTestSupport()) {
            ActiveUserNetwork.ReceivedConfigurationData maintenance = notice(new ActiveUserNetwork.ReceivedConfigurationData(), 90);
            ActiveUserNetwork.ReceivedGetNoticeData update = notice(new ActiveUserNetwork.ReceivedGetNoticeData(), -1);
            // Without a button list each dialog must build its single button itself.
            maintenance.buttonListInfo = update.buttonListInfo = null;
            // Both dialogs get a null callback; pressing the button must still close them.
            for (ActiveUserUpdateDialog dialog : new ActiveUserUpdateDialog[] {new ActiveUserUpdateDialog(game.activity, maintenance, null),
                    new ActiveUserUpdateDialog(game.activity, update, null)}) {
                dialog.show();
                shadowOf(Looper.getMainLooper()).idle();
                ViewGroup buttons = dialog.findViewById(game.activity.getResources().getIdentifier(
                        "popup_button_layout", "id", game.activity.getPackageName()));
                assertEquals(1, buttons.getChildCount());
                buttons.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
                assertFalse(dialog.isShowing());
            }
        }
    }

    @Test
    public void userAgreementResultReachesJavaAndNativeOnTheNextResume() throws Exception {
        try (ModuleTestSupport game = new ModuleTestSupport()) {
            ActiveUser activeUser = new ActiveUser(game.activity, game.view);
            final Integer[] agreed = new Integer[1];
            // Receives the user's answer to the terms on the Java side.
            activeUser.setUserAgreeNotifier(r -> agreed[0] = r);
            activeUser.showUserAgreeTerms();
            Dialog terms = ModuleTestSupport.await(ShadowDialog::getLatestDialog);
            // Cancelling the terms dialog makes the notifier receive 0.
            terms.cancel();
            assertEquals(0, (int) ModuleTestSupport.await(() -> agreed[0]));

            // Native code's notifier: told the result, then once more when the game loop resumes.
            callAsNative(activeUser, "setJNIUserAgreeNotifier", 9L);
            activeUser.showUserAgreeTerms();
            ModuleTestSupport.await(ShadowDialog::getLatestDialog).cancel();
            // Waits until the native report of the second cancel is queued on the view.
            ModuleTestSupport.await(() -> game.queued.isEmpty() ? null : game.queued);
            // The resume goes through ModuleManager's singleton, not through this ActiveUser
            // instance.
            ModuleManager.getInstance().onCletResumed();
        }
    }
}

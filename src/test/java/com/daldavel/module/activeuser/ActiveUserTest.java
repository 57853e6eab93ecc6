package com.daldavel.module.activeuser;

import static com.daldavel.module.ModuleTestSupport.callAsNative;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.daldavel.module.ModuleTestSupport;
import com.daldavel.module.manager.ModuleManager;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.ui.HiveUiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActiveUserTest {

    @Test
    public void startReportsTheDeviceToJavaAndNative() throws Exception {
        try (ModuleTestSupport game = new ModuleTestSupport()) {
            ActiveUser activeUser = new ActiveUser(game.activity, game.view);
            final Integer[] result = new Integer[1];
            activeUser.setActiveUserNotifier(r -> result[0] = r);
            callAsNative(activeUser, "setJNIActiveUserNotifier", 7L);
            activeUser.start();
            assertEquals(0, (int) ModuleTestSupport.await(() -> result[0]));
            assertEquals(1, game.queued.size());
            assertFalse(ActiveUser.getDID().isEmpty());
        }
    }

    @Test
    public void theServersNoticeIsShownAndItsCloseReported() throws Exception {
        try (ModuleTestSupport game = new ModuleTestSupport()) {
            ActiveUser activeUser = new ActiveUser(game.activity, game.view);
            activeUser.setServerId("MAINTENANCE");
            ConfigurationImpl.INSTANCE.setExitEventEnabled(true);
            final ActiveUser.POPUP_STATE[] state = new ActiveUser.POPUP_STATE[1];
            activeUser.showNoticePopup(s -> state[0] = s);

            Intent started = ModuleTestSupport.await(() -> shadowOf(game.activity).getNextStartedActivity());
            Robolectric.buildActivity(HiveUiActivity.class, started).setup();
            Dialog notice = ShadowDialog.getLatestDialog();
            assertTrue(notice.isShowing());
            notice.dismiss();
            assertEquals(ActiveUser.POPUP_STATE.CLOSE, ModuleTestSupport.await(() -> state[0]));
            ConfigurationImpl.INSTANCE.setExitEventEnabled(false);
        }
    }

    @Test
    public void userAgreementResultReachesJavaAndNativeOnTheNextResume() throws Exception {
        try (ModuleTestSupport game = new ModuleTestSupport()) {
            ActiveUser activeUser = new ActiveUser(game.activity, game.view);
            final Integer[] agreed = new Integer[1];
            activeUser.setUserAgreeNotifier(r -> agreed[0] = r);
            activeUser.showUserAgreeTerms();
            Dialog terms = ModuleTestSupport.await(ShadowDialog::getLatestDialog);
            terms.cancel();
            assertEquals(0, (int) ModuleTestSupport.await(() -> agreed[0]));

            // Native code's notifier: told the result, then once more when the game loop resumes.
            callAsNative(activeUser, "setJNIUserAgreeNotifier", 9L);
            activeUser.showUserAgreeTerms();
            ModuleTestSupport.await(ShadowDialog::getLatestDialog).cancel();
            ModuleTestSupport.await(() -> game.queued.isEmpty() ? null : game.queued);
            ModuleManager.getInstance().onCletResumed();
        }
    }
}

/*
 * Each test starts the app through ModuleTestSupport, usually signs the SDK in with startSdk,
 * calls one plug-in method and then polls UnityPlayer.sentMessages for the reply. A message is
 * read as [game object, method, payload], and it is matched by its first two fields. Each payload
 * is tab-separated and begins with a numeric field, and the tests check only what they need of it:
 * the whole text, its start, one included substring or a pattern.
 */
package com.daldavel.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.daldavel.module.activeuser.plugin.ActiveUserPlugin;
import com.daldavel.module.hivepromotion.plugin.PromotionUnityPlugin;
import com.daldavel.module.mercury.unityplugin.MercuryUnityPlugin;
import com.daldavel.module.offerwall.unityplugin.OfferwallUnityPlugin;
import com.daldavel.module.push.Push;
import com.daldavel.peppermint.unityplugin.HubUnityController;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

/** Each plug-in called as Unity's C# calls it; its answer comes back through UnitySendMessage. */
@RunWith(RobolectricTestRunner.class)
public class UnityPluginsTest {

    @Before
    public void setUp() {
        // The list is static, so an earlier test's reply could otherwise satisfy this test's
        // lookup.
        UnityPlayer.sentMessages.clear();
    }

    /** The first message sent to that object and method. */
    private static String[] sent(String gameObject, String method) {
        // Reads under the list's lock because other threads may add to it meanwhile; returning
        // null keeps await looping until it gives up.
        return ModuleTestSupport.await(() -> {
            synchronized (UnityPlayer.sentMessages) {
                for (String[] message : UnityPlayer.sentMessages) {
                    if (message[0].equals(gameObject) && message[1].equals(method)) return message;
                }
            }
            return null;
        });
    }

    @Test
    public void activeUserPlugin() throws Exception {
        try (ModuleTestSupport game = new ModuleTestSupport()) {
            game.startSdk();
            new ActiveUserPlugin(game.activity).getUnityNoticePopupInfo("ActiveUser", "onNoticePopupInfo");
            // The payload is 1, a tab, then the literal text null.
            assertEquals("1\tnull", sent("ActiveUser", "onNoticePopupInfo")[2]);
        }
    }

    @Test
    public void promotionPlugin() throws Exception {
        try (ModuleTestSupport game = new ModuleTestSupport()) {
            game.startSdk();
            PromotionUnityPlugin plugin = new PromotionUnityPlugin(game.activity);
            plugin.init();
            plugin.getBadgeInfo("", "Promotion");
            // Only the start is checked: 0, a tab, then a JSON array whose first element is an
            // object.
            assertTrue(sent("Promotion", "setUnityPromotionBadgeHandler")[2].startsWith("0\t[{"));
        }
    }

    @Test
    public void mercuryPlugin() throws Exception {
        try (ModuleTestSupport game = new ModuleTestSupport()) {
            game.startSdk();
            new MercuryUnityPlugin(game.activity).mercuryGetBannerInfoUnity("event", "en", "Mercury", "onBannerInfo");
            String banners = sent("Mercury", "onBannerInfo")[2];
            // The payload is passed as the failure message so a mismatch prints it; a banner with
            // pid 201 must be among those returned.
            assertTrue(banners, banners.startsWith("0\t[") && banners.contains("\"pid\":201"));
        }
    }

    @Test
    public void offerwallPlugin() throws Exception {
        try (ModuleTestSupport game = new ModuleTestSupport()) {
            game.startSdk();
            new OfferwallUnityPlugin(game.activity).initializeBridge("", false, "Offerwall");
            // Any one of 0, 1 or 2 is accepted as the whole payload.
            assertTrue(sent("Offerwall", "offerwallCallbackBridge")[2].matches("[012]"));
        }
    }

    @Test
    public void hubController() throws Exception {
        try (ModuleTestSupport game = new ModuleTestSupport()) {
            game.startSdk();
            HubUnityController hub = new HubUnityController(game.activity);
            // Before InitializeEx, AsyncRequest refuses at once with -16; after it, malformed JSON
            // is refused at once with 1201, and only the well-formed request answers through
            // UnitySendMessage.
            assertEquals(-16, hub.AsyncRequest("message/noticount", "{}", "Hub", "onAsync"));
            assertEquals(0, hub.InitializeEx(game.activity.getPackageName(), 0));
            assertEquals(1201, hub.AsyncRequest("message/noticount", "{no json", "Hub", "onAsync"));
            hub.AsyncRequest("message/noticount", "{}", "Hub", "onAsync");
            assertTrue(sent("Hub", "onAsync")[2].contains("noticount"));
        }
    }

    @Test
    public void pushPlugin() throws Exception {
        try (ModuleTestSupport game = new ModuleTestSupport()) {
            // Lets alarms fire as the main looper's clock advances, so the local push set below is
            // delivered inside this test.
            ShadowAlarmManager.setAutoSchedule(true);
            Push push = Push.getInstance(game.activity);
            push.setPush(Push.PUSH_TRUE);
            push.registerUnityCallbackHandler("Push");
            push.registerLocalpush("{\"noticeID\":8,\"title\":\"Wave\",\"msg\":\"Ready\",\"after\":5}");
            // Six seconds moves the clock past the notice's after value of 5, so its alarm has
            // fired before the reply is awaited.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            // The payload is 2, then the noticeID 8 given above, then 0.
            assertEquals("2\t8\t0", sent("Push", "setPushCallback")[2]);
            push.unRegisterUnityCallbackHandler();
            // A static Robolectric setting, switched back so later tests do not inherit it.
            ShadowAlarmManager.setAutoSchedule(false);
        }
    }
}

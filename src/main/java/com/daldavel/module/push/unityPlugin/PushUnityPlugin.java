/*
 * Forwards each push received while the app runs to a named Unity object by calling
 * UnityPlayer.UnitySendMessage through reflection. registerUnityCallbackHandler must run first: it
 * looks the method up and registers the Push callback. If the lookup fails, the exception is only
 * logged and every later message is dropped without error.
 */
package com.daldavel.module.push.unityPlugin;

import android.content.Context;

import com.daldavel.module.push.Push;
import com.daldavel.module.push.PushCallback;
import com.galvivo.analytics.logger.LoggerImpl;

import java.lang.reflect.Method;

/**
 * Passes the pushes received while the app runs on to a Unity object: its method
 * "setPushCallback" gets "type\tpushId\tremain" (type 1 remote, 2 local, as Push numbers them).
 */
public class PushUnityPlugin {
    private static final PushUnityPlugin instance = new PushUnityPlugin();
    /**
     * Static, so it is shared by every registration; it stays null when the lookup fails, and then
     * sendMessageToUnity does nothing.
     */
    private static Method method_unitySendMessage = null;

    public static PushUnityPlugin getInstance() {
        return instance;
    }

    public void registerUnityCallbackHandler(Context context, final String objName) {
        try {
            method_unitySendMessage = Class.forName("com.unity3d.player.UnityPlayer").getMethod("UnitySendMessage", String.class, String.class, String.class);
        } catch (Exception e) {
            LoggerImpl.INSTANCE.i("PushUnityPlugin exception : " + e.toString());
        }
        // The callback is registered even when the lookup above failed, so pushes still reach it
        // but go nowhere.
        Push.getInstance(context).registerCallbackHandler(new PushCallback() {
            @Override
            public void onReceivedGCMPush(int pushId, int remain) {
                sendMessageToUnity(objName, Push.GCMPush, pushId, remain);
            }

            @Override
            public void onReceivedLocalPush(int pushId, int remain) {
                sendMessageToUnity(objName, Push.LocalPush, pushId, remain);
            }
        });
    }

    private void sendMessageToUnity(String objName, int type, int pushId, int remain) {
        if (method_unitySendMessage != null) {
            try {
                // UnitySendMessage is static, so the target is null. A local push (type 2) with id
                // 7 and 2 remaining sends "2\t7\t2".
                method_unitySendMessage.invoke(null, objName, "setPushCallback", type + "\t" + pushId + "\t" + remain);
            } catch (Exception e) {
                LoggerImpl.INSTANCE.i("PushUnityPlugin, sendMessageToUnity exception : " + e.toString());
            }
        }
    }
}

/*
 * Bridges offerwall results to a Unity game object by calling Unity's UnitySendMessage through
 * reflection. The constructor looks up that method once. Either initialize method stores the
 * target object name and registers inner callbacks. Those callbacks turn their arguments into
 * strings and pass them through sendMessageToUnity. The method handle and the object name are
 * static, so every instance shares them.
 */
package com.daldavel.module.offerwall.unityplugin;

import android.app.Activity;

import com.daldavel.module.offerwall.Offerwall;
import com.galvivo.analytics.logger.LoggerImpl;

import java.lang.reflect.Method;

public class OfferwallUnityPlugin extends Offerwall {
    public final String PluginVersion = "2022.08.12";
    /**
     * Written by either initialize method and read by both callbacks; the last call wins across
     * all instances.
     */
    static String unityObjName;
    /**
     * Stays null when the Unity player class or method can't be found, which turns every later
     * send into a no-op.
     */
    private static Method method_unitySendMessage;

    public OfferwallUnityPlugin(final Activity activity) {
        super(activity);
        LoggerImpl.INSTANCE.i("OfferwallUnityPlugin");

        try {
            Class<?> unityPlayer;
            unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            // The signature must match exactly (object name, method name, string argument), or
            // getMethod throws and the handle stays null.
            method_unitySendMessage = unityPlayer.getMethod("UnitySendMessage", String.class, String.class, String.class);
        } catch (Exception e) {
            LoggerImpl.INSTANCE.i("OfferwallUnityPlugin exception : " + e.toString());
        }
    }

    private void sendMessageToUnity(final String function_name, final String unityObj, final String unityFunction, final String parameter) {
        LoggerImpl.INSTANCE.i("OfferwallUnityPlugin, sendMessageToUnity (" + function_name + ")");
        if (method_unitySendMessage != null) {
            try {
                // The null receiver works because UnitySendMessage is looked up as a static
                // method; failures are only logged, never rethrown.
                method_unitySendMessage.invoke(null, unityObj, unityFunction, parameter);
            } catch (Exception e) {
                LoggerImpl.INSTANCE.i("OfferwallUnityPlugin, sendMessageToUnity exception (" + function_name + ") : " + e.toString());
            }
        }
    }

    public void initializeBridge(String userData, boolean useTestMode, String unityObj) {
        LoggerImpl.INSTANCE.i("OfferwallUnityPlugin, initializeBridge");
        // Must be set before initialize so callbacks fired during it already have a target.
        unityObjName = unityObj;
        initialize(userData, useTestMode, new OfferwallPluginCallback());
    }

    public void initializeBridgeEx(String userData, boolean useTestMode, String unityObj) {
        LoggerImpl.INSTANCE.i("OfferwallUnityPlugin, initializeBridgeEx");
        unityObjName = unityObj;
        initializeEx(userData, useTestMode, new OfferwallPluginCallback(), new OfferwallRewardPluginCallback());
    }

    class OfferwallPluginCallback implements OfferwallCB {
        @Override
        public void offerwallCallBack(int result) {
            LoggerImpl.INSTANCE.i("OfferwallUnityPlugin, offerwallCallBack");
            sendMessageToUnity("offerwallCallBack", unityObjName, "offerwallCallbackBridge", String.valueOf(result));
        }
    }

    class OfferwallRewardPluginCallback implements OfferwallRewardCB {
        @Override
        public void offerwallRewardCallBack(int firstInt, String firstText, int secondInt, String secondText, String thirdText, int thirdInt) {
            LoggerImpl.INSTANCE.i("OfferwallUnityPlugin, offerwallRewardCallBack");
            // Tab-separated values, each followed by a tab
            StringBuffer buff = new StringBuffer();
            buff.append(String.valueOf(firstInt));
            buff.append("\t");

            buff.append(firstText);
            buff.append("\t");

            buff.append(String.valueOf(secondInt));
            buff.append("\t");

            buff.append(secondText);
            buff.append("\t");

            buff.append(thirdText);
            buff.append("\t");

            buff.append(String.valueOf(thirdInt));
            buff.append("\t");

            // With 5, "a", 2, "b", "c", 1 the message is "5\ta\t2\tb\tc\t1\t", with a trailing
            // tab; null texts are written as "null".
            sendMessageToUnity("offerwallCallBack", unityObjName, "offerwallRewardCallbackBridge", buff.toString());
        }
    }
}

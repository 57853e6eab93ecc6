/*
 * Connects the inherited ActiveUser flows to a Unity game by sending each result to a named Unity
 * object and method as one string. The constructor looks up UnityPlayer.UnitySendMessage by
 * reflection and registers this instance as both the user-agree and the active-user notifier. Each
 * show or get method passes a callback to the matching base request, and that callback turns its
 * result into text and sends it to the caller's object and method. Agree and active-user results
 * go only to targets set earlier through the two setters, and are only logged until both names are
 * set.
 */
package com.daldavel.module.activeuser.plugin;

import android.app.Activity;

import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.activeuser.ActiveUserNotifier;
import com.daldavel.module.activeuser.useragree.UserAgreeNotifier;
import com.galvivo.analytics.logger.LoggerImpl;

import java.lang.reflect.Method;

public class ActiveUserPlugin extends ActiveUser implements UserAgreeNotifier, ActiveUserNotifier {

    public static final String VERSION = "2022.08.12";

    /**
     * Static, so all instances share it, and each construction looks it up again and overwrites
     * it; it stays null without the Unity runtime, and then every message is skipped.
     */
    private static Method method_unitySendMessage = null;

    private String unityUserAgreeCallbackObjName = null;
    private String unityUserAgreeCallbackFuncName = null;

    private String unityActiveUserCallbackObjName = null;
    private String unityActiveUserCallbackFuncName = null;

    public ActiveUserPlugin(Activity activity) {
        super(activity);

        LoggerImpl.INSTANCE.i("ActiveUserPlugin");

        try {
            // Looked up by name, so the class still loads without Unity; any failure is only
            // logged.
            Class classtype = Class.forName("com.unity3d.player.UnityPlayer");
            method_unitySendMessage = classtype.getMethod("UnitySendMessage", String.class, String.class, String.class);
        } catch (Exception exception) {
            LoggerImpl.INSTANCE.i("ActiveUserPlugin exception : " + exception.toString());
        }

        // Registering itself lets the two on...Result methods below receive the base class's
        // results.
        super.setUserAgreeNotifier(this);
        super.setActiveUserNotifier(this);
    }

    /**
     * Package-private; it only stores the target for later agree results and checks nothing.
     */
    void setUnityUserAgreeCallback(String objName, String funcName) {
        unityUserAgreeCallbackObjName = objName;
        unityUserAgreeCallbackFuncName = funcName;
    }

    void setUnityActiveUserCallback(String objName, String funcName) {
        unityActiveUserCallbackObjName = objName;
        unityActiveUserCallbackFuncName = funcName;
    }

    /**
     * funcName only labels log lines; objName and callbackFuncName choose the Unity receiver, and
     * invoke gets a null target because UnitySendMessage is static; errors are logged, not thrown.
     */
    private void sendMessageToUnity(String funcName, String objName, String callbackFuncName, String arg) {
        LoggerImpl.INSTANCE.i("ActiveUserPlugin, sendMessageToUnity (" + funcName + ")");

        if (method_unitySendMessage != null) {
            try {
                method_unitySendMessage.invoke(null, objName, callbackFuncName, arg);
            } catch (Exception exception) {
                LoggerImpl.INSTANCE.i("ActiveUserPlugin, sendMessageToUnity exception (" + funcName + ") : " + exception.toString());
            }
        }
    }

    public void showUnityNoticePopup(final String objName, final String callbackFuncName) {
        LoggerImpl.INSTANCE.i("ActiveUserPlugin, showUnityNoticePopup");

        // The callback is also kept in the inherited nspCBWithData field; Unity gets the state's
        // number as decimal text.
        super.showNoticePopup(nspCBWithData = new NoticeShowPopupCBWithData() {
            public void noticeShowPopupCBWithData(POPUP_STATE popupState) {
                String result = "" + String.valueOf(popupState.getValue());
                sendMessageToUnity("showUnityNoticePopup", objName, callbackFuncName, result);
            }
        });
    }

    public void getUnityNoticePopupInfo(final String objName, final String callbackFuncName) {
        LoggerImpl.INSTANCE.i("ActiveUserPlugin, getUnityNoticePopupInfo");

        super.getNoticePopupInfo(npiCBWithData = new NoticePopupInfoCBWithData() {
            // State value and params are joined by a tab, so a value of 2 with params "x" arrives
            // as "2\tx", and a null params arrives as the text "null".
            public void noticePopupInfoCBWithData(SHOW_POPUP popupState, String params) {
                String result = "" + String.valueOf(popupState.getValue());
                result += "\t" + params;
                sendMessageToUnity("getUnityNoticePopupInfo", objName, callbackFuncName, result);
            }
        });
    }

    public void getUnityPermissionViewData(final String objName, final String callbackFuncName) {
        LoggerImpl.INSTANCE.i("ActiveUserPlugin, getUnityPermissionViewData");

        super.requestPermissionViewData(pvdCBWithData = new PermissionViewDataCBWithData() {
            // The empty-string concatenation sends a null payload as the text "null" rather than
            // as null.
            public void permissionViewDataCBWithData(String strVitwData) {
                sendMessageToUnity("getUnityPermissionViewData", objName, callbackFuncName, "" + strVitwData);
            }
        });
    }

    public void getUnityRequestUserPermissions(final String permissionArray, final String objName, final String callbackFuncName) {
        LoggerImpl.INSTANCE.i("ActiveUserPlugin, getUnityRequestUserPermissions");

        super.requestUserPermissions(permissionArray, rpCBWithData = new RequestPermissionCBWithData() {
            // Three tab-separated fields, in the order state value, lic, pidArray; a tab inside
            // lic or pidArray would shift the fields Unity splits out.
            public void requestPermissionCBWithData(REQUEST_PERMISSION_STATE requestPermissionState, String lic, String pidArray) {
                String requestPermissionResult = String.valueOf(requestPermissionState.getValue());
                requestPermissionResult += "\t" + lic;
                requestPermissionResult += "\t" + pidArray;

                sendMessageToUnity("getUnityRequestUserPermissions", objName, callbackFuncName, requestPermissionResult);
            }
        });
    }

    public void onUserAgreeResult(int result) {
        LoggerImpl.INSTANCE.i("ActiveUserPlugin, onUserAgreeResult");

        // Both names must have been set through setUnityUserAgreeCallback, or the result goes no
        // further than the log.
        if (unityUserAgreeCallbackObjName == null)
            return;

        if (unityUserAgreeCallbackFuncName == null)
            return;

        sendMessageToUnity("onUserAgreeResult", unityUserAgreeCallbackObjName, unityUserAgreeCallbackFuncName, String.valueOf(result));
    }

    public void onActiveUserResult(int result) {
        LoggerImpl.INSTANCE.i("ActiveUserPlugin, onActiveUserResult");

        // Same rule as for agree results, with the names from setUnityActiveUserCallback.
        if (unityActiveUserCallbackObjName == null)
            return;

        if (unityActiveUserCallbackFuncName == null)
            return;

        sendMessageToUnity("onActiveUserResult", unityActiveUserCallbackObjName, unityActiveUserCallbackFuncName, String.valueOf(result));
    }

}

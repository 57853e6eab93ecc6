/*
 * Serves as the Java entry point for Unity C# calls into Peppermint. The constructor caches
 * UnitySendMessage by reflection, and InitializeEx must run next to create the one Peppermint
 * instance. Until then, every other entry point returns -16. Each entry point that takes a
 * callback wraps the Unity game object and method names in a HubUnityCallback, and methods taking
 * JSON text parse it first.
 */
package com.daldavel.peppermint.unityplugin;

import android.app.Activity;

import com.daldavel.peppermint.Peppermint;
import com.galvivo.analytics.logger.LoggerImpl;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class HubUnityController {
    private Activity mainActivity = null;
    private Peppermint peppermint = null;

    // Reflection Cache
    public static Method method_unitySendMessage;

    public Peppermint getPeppermint() {
        return peppermint;
    }

    public HubUnityController(Activity mainActivity) {
        LoggerImpl.INSTANCE.i("HubUnityController");
        this.mainActivity = mainActivity;

        // A lookup failure is only logged, so construction still succeeds and later callbacks to
        // Unity are dropped.
        try {
            // Reflection Cache
            method_unitySendMessage = Class.forName("com.unity3d.player.UnityPlayer").getMethod("UnitySendMessage", String.class, String.class, String.class);
        } catch (Exception e) {
            LoggerImpl.INSTANCE.i("HubUnityController exception : " + e.toString());
        }
    }

    public int InitializeEx(String development_mode, int maxretrypgs) {
        LoggerImpl.INSTANCE.i("HubUnityController, InitializeEx");

        int resultCode = 0;
        // Once an instance exists, later calls return 0 and ignore their arguments.
        if (peppermint != null) {
            return resultCode;
        }

        // The field is set before initializeEx runs, so even if that call reports a failure code,
        // later InitializeEx calls return 0 and the other entry points go ahead.
        peppermint = new Peppermint(mainActivity);
        resultCode = peppermint.initializeEx(development_mode, maxretrypgs);

        return resultCode;
    }

    public int Auth(String gameObjectName, String callbackName) {
        LoggerImpl.INSTANCE.i("HubUnityController, Auth");

        // -16: not initialized
        if (peppermint == null) {
            return -16;
        }

        HubUnityCallback callback = new HubUnityCallback(gameObjectName, callbackName);
        return peppermint.auth(callback);
    }

    public int Logout(String gameObjectName, String callbackName) {
        LoggerImpl.INSTANCE.i("HubUnityController, Logout");

        if (peppermint == null) {
            return -16;
        }

        HubUnityCallback callback = new HubUnityCallback(gameObjectName, callbackName);
        return peppermint.logout(callback);
    }

    public int GuestAcquireUid(String gameObjectName, String callbackName) {
        LoggerImpl.INSTANCE.i("HubUnityController, GuestAcquireUid");

        if (peppermint == null) {
            return -16;
        }

        HubUnityCallback callback = new HubUnityCallback(gameObjectName, callbackName);
        return peppermint.guestAcquireUid(callback);
    }

    public int GuestBind(String gamename, String sync_count, String gameObjectName, String callbackName) {
        LoggerImpl.INSTANCE.i("HubUnityController, GuestBind");

        if (peppermint == null) {
            return -16;
        }

        HubUnityCallback callback = new HubUnityCallback(gameObjectName, callbackName);
        // sync_count is passed on as a string, without being parsed.
        return peppermint.guestBind(gamename, sync_count, callback);
    }

    public int ShowDialog(String dialogType, String gameObjectName, String callbackName) {
        LoggerImpl.INSTANCE.i("HubUnityController, ShowDialog");

        if (peppermint == null) {
            return -16;
        }

        HubUnityCallback callback = new HubUnityCallback(gameObjectName, callbackName);
        return peppermint.showDialog(dialogType, callback);
    }

    public int ShowDialogForChatbot(String dialogType, String gameObjectName, String callbackName) {
        LoggerImpl.INSTANCE.i("HubUnityController, ShowDialogForChatbot");

        if (peppermint == null) {
            return -16;
        }

        HubUnityCallback callback = new HubUnityCallback(gameObjectName, callbackName);
        return peppermint.showDialogForChatbot(dialogType, callback);
    }

    public int AsyncRequest(String service, String params, String gameObjectName, String callbackName) {
        LoggerImpl.INSTANCE.i("HubUnityController, AsyncRequest");

        // The default -16 stands when peppermint is null.
        int result = -16;
        if (peppermint != null) {
            try {
                JSONObject paramsObj;
                // Both null and "" become an empty object {}, while text such as "{\"a\":1}" is
                // parsed into an object.
                if(params == null || params.length() == 0){
                    paramsObj = new JSONObject();
                } else {
                    paramsObj = new JSONObject(params);
                }

                HubUnityCallback callback = new HubUnityCallback(gameObjectName, callbackName);
                result = peppermint.asyncRequest(service, paramsObj, callback);
            } catch (JSONException e) {
                // 1201: invalid params
                result = 1201;
            }
        }
        return result;
    }

    /**
     * This follows the same parse rules and codes as AsyncRequest, with type and action forwarded
     * unparsed.
     */
    public int SocialRequest(String type, String action, String params, String gameObjectName, String callbackName) {
        LoggerImpl.INSTANCE.i("HubUnityController, SocialRequest");

        int result = -16;
        if (peppermint != null) {
            try {
                JSONObject paramsObj;
                if(params == null || params.length() == 0){
                    paramsObj = new JSONObject();
                } else {
                    paramsObj = new JSONObject(params);
                }

                HubUnityCallback callback = new HubUnityCallback(gameObjectName, callbackName);
                result = peppermint.socialRequest(type, action, paramsObj, callback);
            } catch (JSONException e) {
                result = 1201;
            }
        }
        return result;
    }

    /**
     * Credentials text is parsed just as in AsyncRequest: null or empty gives {}, and malformed
     * text gives 1201.
     */
    public int AuthWithParam(String credentials, String gameObjectName, String callbackName) {
        LoggerImpl.INSTANCE.i("HubUnityController, AuthWithParam");

        int result = -16;
        if (peppermint != null) {
            try {
                JSONObject credentialsObj;
                if(credentials == null || credentials.length() == 0){
                    credentialsObj = new JSONObject();
                } else {
                    credentialsObj = new JSONObject(credentials);
                }

                HubUnityCallback callback = new HubUnityCallback(gameObjectName, callbackName);
                result = peppermint.authWithParam(credentialsObj, callback);
            } catch (JSONException e) {
                result = 1201;
            }
        }
        return result;
    }

    /**
     * No callback is created here, so the only result is the returned int.
     */
    public int SetAuthDialogClear() {
        LoggerImpl.INSTANCE.i("HubUnityController, SetAuthDialogClear");

        if (peppermint == null) {
            return -16;
        }

        return peppermint.setAuthDialogClear();
    }


    /**
     * This forwards to setPGSAutoLoginWithCB with a Unity callback.
     */
    public int SetPgsAuthLoginWithCB(String gameObjectName, String callbackName) {
        LoggerImpl.INSTANCE.i("HubUnityController, SetPgsAuthLoginWithCB");

        if (peppermint == null) {
            return -16;
        }

        HubUnityCallback callback = new HubUnityCallback(gameObjectName, callbackName);
        return peppermint.setPGSAutoLoginWithCB(callback);
    }

    public int UserDelete(String gameObjectName, String callbackName) {
        LoggerImpl.INSTANCE.i("HubUnityController, UserDelete");

        if (peppermint == null) {
            return -16;
        }

        HubUnityCallback callback = new HubUnityCallback(gameObjectName, callbackName);
        return peppermint.userDelete(callback);
    }
}

/*
 * Adapts Mercury for Unity by forwarding its callback results to Unity game objects as string
 * messages. The constructor looks up UnityPlayer.UnitySendMessage by reflection; if no instance
 * finds it, the method stays null and sends are skipped after logging. Two entry points record the
 * target object in a shared static field and send to a fixed Unity function. The UA-info and
 * banner calls instead take the object and function names per call and capture them in their own
 * callback. Each payload is the callback code, a tab, then the data string.
 */
package com.daldavel.module.mercury.unityplugin;

import android.app.Activity;

import com.daldavel.module.mercury.Mercury;
import com.galvivo.analytics.logger.LoggerImpl;

import java.lang.reflect.Method;

public class MercuryUnityPlugin extends Mercury
{
	public static String VERSION = "2022.08.12";
	/**
	 * One name serves all instances: setUnityCallBack and mercuryGetCustomViewInfoUnity both
	 * overwrite it, so pending callbacks from either path go to whichever object was named last.
	 */
	protected static String unityObjectName;
	/**
	 * Static, so one successful lookup by any instance serves all of them; a failed lookup in a
	 * later constructor leaves an earlier result in place.
	 */
	private static Method method_unitySendMessage = null;
	
	public MercuryUnityPlugin(Activity activity) {
		super(activity);
		
		LoggerImpl.INSTANCE.i("MercuryUnityPlugin");
		try {
			// The three String parameters match the object name, function name and message passed
			// by sendMessageToUnity.
			method_unitySendMessage = Class.forName("com.unity3d.player.UnityPlayer").getMethod("UnitySendMessage", String.class, String.class, String.class);
		} catch (Exception e) {
			LoggerImpl.INSTANCE.i("MercuryUnityPlugin exception : " + e.toString());
		}
	}
	
	public void setUnityCallBack(String objectNameForUnityCallback) {
		unityObjectName = objectNameForUnityCallback;
		
		setCallBack(new MercuryUnityCallback());
	}
	
	public void mercuryGetCustomViewInfoUnity(String code, int type, String objectNameForUnityCallback) {
		unityObjectName = objectNameForUnityCallback;
		
		mercuryGetCustomViewInfo(code, type, new MercuryUnityCallBackWithData());
	}
	
	private void sendMessageToUnity(String caller, String objectName, String funcName, String message) {
		LoggerImpl.INSTANCE.i("MercuryUnityPlugin, sendMessageToUnity (" + caller + ")");
		if (method_unitySendMessage != null) {
			try {
				// UnitySendMessage is static, hence the null receiver; any failure, including one
				// thrown by the invoked method, is logged and swallowed.
				method_unitySendMessage.invoke(null, objectName, funcName, message);
			} catch (Exception e) {
				LoggerImpl.INSTANCE.i("MercuryUnityPlugin, sendMessageToUnity exception (" + caller + ") : " + e.toString());
			}
		}
	}
	
	class MercuryUnityCallback implements MercuryCB {
        public void mercuryCallBack(int callbackCode) {
        	LoggerImpl.INSTANCE.i("MercuryUnityPlugin, mercuryCallBack");
        	sendMessageToUnity("mercuryCallBack", unityObjectName, "setMercuryCallback", String.valueOf(callbackCode));
        }
    }
	
	class MercuryUnityCallBackWithData implements MercuryCBWithData {
        public void mercuryCallBackWithData(int callbackCode, String str) {
        	LoggerImpl.INSTANCE.i("MercuryUnityPlugin, mercuryCallBackWithData");
        	// A null str is not replaced here, so concatenation sends the text null; code 3 with
        	// data abc gives 3, a tab, then abc.
        	sendMessageToUnity("mercuryCallBackWithData", unityObjectName, "setMercuryCallbackWithData", String.valueOf(callbackCode) + "\t" + str);
        }
	}
	
	public void mercuryRequestUAInfoUnity(String type, String cc, String objectName, String funcName) {
		LoggerImpl.INSTANCE.i("MercuryUnityPlugin, mercuryRequestUAInfoUnity");
		
		mercuryRequestUAInfo(type, cc, new MercuryCBWithData() {
			public void mercuryCallBackWithData(int callbackCode, String str) {
				// A null result becomes an empty payload, so code 2 with no data sends 2 followed
				// by a tab.
				String message = String.valueOf(callbackCode) + "\t" + (str == null ? "" : str);
	
				// objectName and funcName come from this call's arguments, so overlapping requests
				// do not overwrite each other's target.
				sendMessageToUnity("mercuryRequestUAInfoUnity", objectName, funcName, message);
			}
		});
	}
	
	public void mercuryGetBannerInfoUnity(String area, String language, String objectName, String funcName) {
		LoggerImpl.INSTANCE.i("MercuryUnityPlugin, mercuryGetBannerInfoUnity");
	
		getBannerInfo(area, language, new MercuryCBWithData() {
			public void mercuryCallBackWithData(int callbackCode, String str) {
				String message = String.valueOf(callbackCode) + "\t" + (str == null ? "" : str);
	
				sendMessageToUnity("mercuryGetBannerInfoUnity", objectName, funcName, message);
			}
		});
	}

}

/*
 * Wraps the PushImpl push service for app code, native code and Unity callers. It forwards consent
 * flags, per-type "operate while running" switches and local notification scheduling. The many
 * registerLocalpush overloads take loose parameters, JSON or a Bundle, build a LocalPush and pass
 * it to PushImpl, but only while getPush() returns 1. Received-push events come back through one
 * listener that sendCallback installs in PushImpl. Each event goes either to a Java PushCallback
 * or, through the GL view's event queue, to a native object reference. The class keeps its state
 * in static fields shared by the single instance.
 */
package com.daldavel.module.push;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.daldavel.module.push.unityPlugin.PushUnityPlugin;
import com.daldavel.module.view.SurfaceViewWrapper;
import com.galvivo.HiveActivity;
import com.galvivo.Push.LocalPush;
import com.galvivo.Push.LocalPushListener;
import com.galvivo.Push.RemotePush;
import com.galvivo.Push.RemotePushListener;
import com.galvivo.ResultAPI;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.push.PushImpl;
import com.galvivo.push.PushImpl.RemotePushInfoType;

import org.json.JSONObject;

public class Push
{
	private static final String LOG_TAG = Push.class.getSimpleName();
	
	/**
	 * PUSH_FALSE to USER_TRUE form one numbered set of states, 0 to 3; the shown code does not
	 * read them itself.
	 */
	public static final int PUSH_FALSE 	= 0;
	public static final int PUSH_TRUE 	= 1;
	public static final int USER_FALSE 	= 2;
	public static final int USER_TRUE 	= 3;
	
	@Deprecated
	public static final int DEFAULT_FALSE 	= 0;
	
	@Deprecated
	public static final int DEFAULT_TRUE 	= 1;

	/**
	 * These match the pushType values that sendCallback hands to jniPushCallback: 1 for a received
	 * remote push and 2 for a local one.
	 */
	public static final int GCMPush 		= 1;
	public static final int LocalPush 		= 2;

	private static Push mPush = null;
	/**
	 * Set to true by the constructor and never reset here, so it is true once getInstance has run.
	 * registerCallbackHandler checks it before installing the dispatcher.
	 */
	private static boolean isStarted 	= false;
	
	/**
	 * Cache of the last value read by getAgreeNotice; it is overwritten on each call and is
	 * separate from setAgree's argument of the same name.
	 */
	private static Boolean pushNotice = false;
	private static Boolean pushNight = false;
	
	/**
	 * At most one of pushCallback and pushCallbackRef is active: each registerCallbackHandler
	 * overload clears the other. A ref of 0 means no native target.
	 */
	private static PushCallback pushCallback = null;
	private static long pushCallbackRef = 0;
	
	private String[] senderIDsArr = null;
	
	private static native void jniPushInitialize(Push push);
	private static native void jniPushUninitialize();
	/**
	 * GL view whose queue runs native callbacks on its own thread. It stays null until
	 * setUseCLibrary, and until then native-ref events are dropped.
	 */
	private static SurfaceViewWrapper glView = null;
	
	private static native void jniPushCallback(long lRef, int pushType, int cbPushID, int cbremainPushCallback);

	/**
	 * The context is not kept; creating the object only logs and marks the module started.
	 */
	private Push(Context context) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "Push(context)");
		isStarted = true;
	}

	/**
	 * The first call creates the shared instance and later calls return the same object. The
	 * context given on later calls is ignored.
	 */
	public static Push getInstance(Context context) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "getInstance");
		if (mPush == null) {
			synchronized (Push.class) {
				mPush = new Push(context);
			}
		}
		
		return mPush;
	}
	
	/**
	 * Returns true in every case. senderIDs are stored only while isStarted is false, and the
	 * constructor has already set it to true for any instance reached through getInstance.
	 */
	public boolean setExtendsSenderIDs(String ... senderIDs) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "setExtendsSenderIDs");
		
		if ( isStarted ) {			
			return true;
		}
		
		if ( senderIDs != null ) {
			senderIDsArr = senderIDs;
		}
		
		return true;
	}
	
	/**
	 * Must run before a native callback is registered if native code is to receive events, because
	 * sendCallback needs glView to queue jniPushCallback.
	 */
	public void setUseCLibrary(SurfaceViewWrapper view) {
		glView = view;
		jniPushInitialize(this);
	}

	public String getVersion() {
		LoggerImpl.INSTANCE.i(LOG_TAG, "getVersion");
		return ConfigurationImpl.INSTANCE.getModuleVersion();
	}
	
	/**
	 * The value read back by getPush gates every registerLocalpush overload, which proceeds only
	 * when it equals 1.
	 */
	public synchronized void setPush(int isPush) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "setPush");
		PushImpl.INSTANCE.setPush(isPush);
	}

	/**
	 * Only the value 1 counts as agreement; 0, 2 or any other number becomes false. The listener
	 * only logs, so token results are not reported to the caller.
	 */
	public synchronized void setAgree(int pushNotice, int pushNight) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "setAgree");
		RemotePush remotePush = new RemotePush();
		remotePush.setAgreeNotice(pushNotice == 1);
		remotePush.setAgreeNight(pushNight == 1);
		PushImpl.INSTANCE.setRemotePush(remotePush, new RemotePushListener() {
			@Override
			public void onPushToken(ResultAPI result, RemotePush remotePush) {
				LoggerImpl.INSTANCE.i(LOG_TAG, "setAgree, onPushToken");
			}
		});
	}

	public int getPush() {
		LoggerImpl.INSTANCE.i(LOG_TAG, "getPush");
		return PushImpl.INSTANCE.getPush();
	}

	/**
	 * Reads the notice consent from PushImpl, caches it in the static field, and returns it as 1
	 * or 0.
	 */
	public int getAgreeNotice() {
		LoggerImpl.INSTANCE.i(LOG_TAG, "getAgreeNotice");
		pushNotice = PushImpl.INSTANCE.getRemotePush(RemotePushInfoType.Notice);
		LoggerImpl.INSTANCE.i(LOG_TAG, "getAgreeNotice, pushNotice : " + pushNotice);
		return pushNotice?1:0;
	}

	public int getAgreeNight() {
		LoggerImpl.INSTANCE.i(LOG_TAG, "getAgreeNight");
		pushNight = PushImpl.INSTANCE.getRemotePush(RemotePushInfoType.Night);
		LoggerImpl.INSTANCE.i(LOG_TAG, "getAgreeNight, pushNight : " + pushNight);
		return pushNight?1:0;
	}
	
	/**
	 * Each loose-parameter overload follows the same path. It checks the push flag, fills a
	 * RegisterLocalPushData, converts it with getLocalPushData, and registers the result.
	 * Parameters this overload lacks keep the builder defaults: bigtext, customMSG and imgUrl stay
	 * "", and stackState and count stay 0.
	 */
	public void registerLocalpush(int notiID, String title, String text,
			String msg, String iconType, String iconColor, String vibrate,
			String flashLight, long delaySec) {

		LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.11)");
		
		// If the flag is anything other than 1 the request is dropped silently apart from a log
		// line, and no listener is called.
		if ( getPush() != 1 ) {
			LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.11), isPush is false");
			return;
		}

		RegisterLocalPushData data = new RegisterLocalPushData();
		data.RegisterLocalPushData(notiID, title, text, msg, iconType, iconColor, vibrate, flashLight, delaySec);
		
		LocalPush localPush = new LocalPush();
		localPush = data.getLocalPushData();
		
		registerLocalPush(localPush);
	}
	
	public void registerLocalpush(int notiID, String title, String text,
			String msg, String iconType, String iconColor, String vibrate,
			String flashLight, long delaySec, String customMSG) {

		LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.12)");
		
		if ( getPush() != 1 ) {
			LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.12), isPush is false");
			return;
		}
		
		RegisterLocalPushData data = new RegisterLocalPushData();
		data.RegisterLocalPushData(notiID, title, text, msg, iconType, iconColor, vibrate, flashLight, delaySec, customMSG);
		
		LocalPush localPush = new LocalPush();
		localPush = data.getLocalPushData();
		
		registerLocalPush(localPush);
	}

	/**
	 * In this overload bigtext comes before msg, unlike the earlier ones where msg follows text
	 * directly.
	 */
	public void registerLocalpush(int notiID, String title, String text,
			String bigtext, String msg, String iconType, String iconColor,
			String vibrate, String flashLight, long delaySec) {

		LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.13)");
		
		if ( getPush() != 1 ) {
			LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.13), isPush is false");
			return;
		}
		
		RegisterLocalPushData data = new RegisterLocalPushData();
		data.RegisterLocalPushData(notiID, title, text, bigtext, msg, iconType, iconColor, vibrate, flashLight, delaySec);
		
		LocalPush localPush = new LocalPush();
		localPush = data.getLocalPushData();
		
		registerLocalPush(localPush);
	}
	
	public void registerLocalpush(int notiID, String title, String text,
			String bigtext, String msg, String iconType, String iconColor,
			String vibrate, String flashLight, long delaySec, String customMSG) {

		LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.13 - 2)");
		
		if ( getPush() != 1 ) {
			LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.13 - 2), isPush is false");
			return;
		}

		RegisterLocalPushData data = new RegisterLocalPushData();
		data.RegisterLocalPushData(notiID, title, text, bigtext, msg, iconType, iconColor, vibrate, flashLight, delaySec, customMSG);
		
		LocalPush localPush = new LocalPush();
		localPush = data.getLocalPushData();
		
		registerLocalPush(localPush);
	}

	/**
	 * stackState and count become the bucket type and bucket size of the LocalPush. If omitted,
	 * both default to 0 here, while the JSON and Bundle paths default the size to 1.
	 */
	public void registerLocalpush(int notiID, String title, String text,
			String bigtext, String msg, String iconType, String iconColor,
			String vibrate, String flashLight, long delaySec, String customMSG,
			int stackState, int count) {

		LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.13 - 3)");

		if ( getPush() != 1 ) {
			LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.13 - 3), isPush is false");
			return;
		}
		
		RegisterLocalPushData data = new RegisterLocalPushData();
		data.RegisterLocalPushData(notiID, title, text, bigtext, msg, iconType, iconColor, vibrate, flashLight, delaySec, customMSG, stackState, count);
		
		LocalPush localPush = new LocalPush();
		localPush = data.getLocalPushData();
		
		registerLocalPush(localPush);
	}

	public void registerLocalpush(int notiID, String title, String text,
			String bigtext, String msg, String iconType, String iconColor,
			String vibrate, String flashLight, long delaySec, String customMSG,
			int stackState, int count, String imgUrl) {

		LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.13 - 4)");

		if ( getPush() != 1 ) {
			LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(2.13 - 4), isPush is false");
			return;
		}
		
		RegisterLocalPushData data = new RegisterLocalPushData();
		data.RegisterLocalPushData(notiID, title, text, bigtext, msg, iconType, iconColor, vibrate, flashLight, delaySec, customMSG, stackState, count, imgUrl);
		
		LocalPush localPush = new LocalPush();
		localPush = data.getLocalPushData();
		
		registerLocalPush(localPush);
	}

	/**
	 * Shared end point of every registerLocalpush path. The result listener only logs, so
	 * registration success or failure is not reported to the caller.
	 */
	private void registerLocalPush(LocalPush localPush) {
		PushImpl.INSTANCE.registerLocalPush(localPush, new LocalPushListener() {
			@Override
			public void onRegisterLocalPush(ResultAPI result, LocalPush push) {
				 LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalPush, onRegisterLocalPush");
			}
		});
	}

	/**
	 * If the text is not valid JSON, the exception is logged as a warning and nothing is
	 * registered.
	 */
	public void registerLocalpush(String jsonLocalpush) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(String)");

		JSONObject jsonString;
		try {
			jsonString = new JSONObject(jsonLocalpush);
			registerLocalpush(jsonString);
		} catch ( Exception e ) {
			LoggerImpl.INSTANCE.w(LOG_TAG, "registerLocalpush(String) exception : " + e.toString());
		}
	}
	

	/**
	    "noticeID": 100,
	    "title": "test",
	    "msg": "ddd",
	    "bigmsg": "bird",
    	"ticker": "test",
	    "type": "url",
	    "icon": "test1",
	    "sound": "test2",
	    "active": "test3",
	    "after": 30,
	    "broadcastAction": "bb"
	*/

	public void registerLocalpush(JSONObject jsonLocalpush) {
		// A null object returns before the push flag is checked.
		LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(JSONObject)");
		if( jsonLocalpush == null ) {
			return;
		}
		
		if ( getPush() != 1 ) {
			LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(JSONObject), isPush is false");
			return;
		}
		
		LocalPush localPush = new LocalPush();
		
		try {
			LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(JSONObject) setLocalPush");
			try {
				// optInt gives 0 when "noticeID" is absent or not numeric, so a missing ID becomes
				// 0; the catch that sets 1 applies only if optInt itself throws.
				localPush.setNoticeID(jsonLocalpush.optInt("noticeID"));
			}catch ( Exception e ) {
				//예외처리 및 디폴트 아이디 세팅
				e.printStackTrace();
				localPush.setNoticeID(1);
			}
			// Absent string keys become "" through optString. "after" defaults to 0, "buckettype"
			// to 0 and "bucketsize" to 1. For example, {"noticeID":5,"title":"a"} registers ID 5
			// with title "a", an empty message and bucket size 1.
			localPush.setTitle(jsonLocalpush.optString("title"));
			localPush.setMsg(jsonLocalpush.optString("msg"));
			localPush.setBigmsg(jsonLocalpush.optString("bigmsg"));
			localPush.setTicker(jsonLocalpush.optString("ticker"));
			localPush.setType(jsonLocalpush.optString("type"));
			localPush.setIcon(jsonLocalpush.optString("icon"));
			localPush.setSound(jsonLocalpush.optString("sound"));
			localPush.setActive(jsonLocalpush.optString("active"));
			localPush.setAfter(jsonLocalpush.optLong("after", 0));
			localPush.setBroadcastAction(jsonLocalpush.optString("broadcastAction"));
			localPush.setBuckettype(jsonLocalpush.optInt("buckettype", 0));
			localPush.setBucketsize(jsonLocalpush.optInt("bucketsize", 1));
			localPush.setBigpicture(jsonLocalpush.optString("bigpicture"));
			localPush.setIcon_color(jsonLocalpush.optString("icon_color"));

			
		}catch ( Exception e ) {
			e.printStackTrace();
		}
		
		registerLocalPush(localPush);
	}
	
	/**
	 * bundleLocalPush must be non-null, since its methods are called without a check. Unlike the
	 * JSON path, a missing string key skips the setter, so that field keeps whatever LocalPush
	 * starts with instead of becoming "".
	 */
	public void registerLocalpush(Bundle bundleLocalPush) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(Bundle)");
		
		if ( getPush() != 1 ) {
			LoggerImpl.INSTANCE.i(LOG_TAG, "registerLocalpush(Bundle), isPush is false");
			return;
		}
		
		LocalPush localPush = new LocalPush();
		// Bundle.getInt returns 0 when "noticeID" is absent.
		localPush.setNoticeID(bundleLocalPush.getInt("noticeID"));

		if ( bundleLocalPush.getString("title") != null ) {
			localPush.setTitle(bundleLocalPush.getString("title"));
		}
		
		if ( bundleLocalPush.getString("msg") != null ) {
			localPush.setMsg(bundleLocalPush.getString("msg"));
		}

		if ( bundleLocalPush.getString("bigmsg") != null ) {
			localPush.setBigmsg(bundleLocalPush.getString("bigmsg"));
		}

		if ( bundleLocalPush.getString("ticker") != null ) {
			localPush.setTicker(bundleLocalPush.getString("ticker"));
		}

		if ( bundleLocalPush.getString("type") != null ) {
			localPush.setType(bundleLocalPush.getString("type"));
		}

		if ( bundleLocalPush.getString("icon") != null ) {
			localPush.setIcon(bundleLocalPush.getString("icon"));
		}

		if ( bundleLocalPush.getString("sound") != null ) {
			localPush.setSound(bundleLocalPush.getString("sound"));
		}

		if ( bundleLocalPush.getString("active") != null ) {
			localPush.setActive(bundleLocalPush.getString("active"));
		}

		// A missing "after" means no delay (0), and a missing "bucketsize" means 1, matching the
		// JSON defaults.
		localPush.setAfter(bundleLocalPush.getLong("after", 0));

		if ( bundleLocalPush.getString("broadcastAction") != null ) {
			localPush.setBroadcastAction(bundleLocalPush.getString("broadcastAction"));
		}
		localPush.setBuckettype(bundleLocalPush.getInt("buckettype", 0));
		localPush.setBucketsize(bundleLocalPush.getInt("bucketsize", 1));

		if ( bundleLocalPush.getString("bigpicture") != null ) {
			localPush.setBigpicture(bundleLocalPush.getString("bigpicture"));
		}
		
		if ( bundleLocalPush.getString("icon_color") != null ) {
			localPush.setIcon_color(bundleLocalPush.getString("icon_color"));
		}
		
		registerLocalPush(localPush);
	}
	
	/**
	 * Cancels by ID and does not check getPush(), so cancelling works even when push is off.
	 */
	public void unRegisterLocalpush(int notiID) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "unRegisterLocalpush()");
		PushImpl.INSTANCE.unregisterLocalPush(notiID);
	}
	
	public void unRegisterAllLocalpush() {
		LoggerImpl.INSTANCE.i(LOG_TAG, "unRegisterAllLocalpush()");
		PushImpl.INSTANCE.unregisterAllLocalPush();
	}

	/**
	 * Registers a Java listener and clears any native ref, so events no longer go to native code.
	 * Once started, it installs the dispatcher at once through sendCallback.
	 */
	public synchronized void registerCallbackHandler(PushCallback callback) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "registerCallbackHandler");
		pushCallback = callback;
		pushCallbackRef = 0;
		

		if ( !isStarted ) {
			LoggerImpl.INSTANCE.i(LOG_TAG, "registerCallbackHandler, Push is not started");
			return;
		}
		
		LoggerImpl.INSTANCE.i(LOG_TAG, "registerCallbackHandler, call sendCallback");
		sendCallback();
	}

	/**
	 * The native counterpart clears the Java listener and stores the ref. Events reach it only if
	 * setUseCLibrary has already supplied glView.
	 */
	public synchronized void registerCallbackHandler(long jobjectRef) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "registerCallbackHandler(jni)");
		pushCallback = null;
		pushCallbackRef = jobjectRef;
		

		if ( !isStarted ) {
			LoggerImpl.INSTANCE.i(LOG_TAG, "registerCallbackHandler(jni), is not started");
			return;
		}
		
		LoggerImpl.INSTANCE.i(LOG_TAG, "registerCallbackHandler(jni), call sendCallback");
		sendCallback();
	}

	/**
	 * Hands the object name to the Unity plugin using the most recent activity's application
	 * context. It does not touch pushCallback or pushCallbackRef.
	 */
	public synchronized void registerUnityCallbackHandler(String objName) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "registerUnityCallbackHandler");
		PushUnityPlugin.getInstance().registerUnityCallbackHandler(HiveActivity.INSTANCE.getRecentActivity().getApplicationContext(), objName);
	}
	
	/**
	 * Installs a PushImpl listener only when some target is set. The listener reads pushCallback
	 * and pushCallbackRef each time an event arrives, not when it is installed, so later
	 * registration changes take effect without reinstalling it. The Java callback takes priority
	 * over the native ref.
	 */
	protected static void sendCallback() {
		LoggerImpl.INSTANCE.i(LOG_TAG, "sendCallback");
		
		if ( pushCallback == null && pushCallbackRef == 0 ) {
			LoggerImpl.INSTANCE.i(LOG_TAG, "sendCallback, callback is null");
			return;
		}
		
		PushImpl.INSTANCE.setC2SPushCallback(new PushImpl.PushCallback() {
			@Override
			public void onReceivedGCMPush(int unPushID, int unremainPushMessage) {
				LoggerImpl.INSTANCE.i(LOG_TAG, "sendCallback, onReceivedGCMPush");
				final int cbPushID = unPushID;
				final int cbremainPushCallback = unremainPushMessage;
				// A Java callback runs on whichever thread PushImpl delivers the event on. The
				// native call is queued to the GL thread, and that Runnable reads pushCallbackRef
				// again when it runs.
				if ( pushCallback != null) {
					pushCallback.onReceivedGCMPush(cbPushID, cbremainPushCallback);
				} else if ( pushCallbackRef != 0 && glView != null ) {
					glView.queueEvent(new Runnable() {
						@Override
						public void run() {
							jniPushCallback(pushCallbackRef, 1, cbPushID, cbremainPushCallback);
						}
					});
				}
			}
			
			@Override
			public void onReceivedLocalPush(int unPushID, int unremainPushMessage) {
				LoggerImpl.INSTANCE.i(LOG_TAG, "sendCallback, onReceivedLocalPush");
				final int cbPushID = unPushID;
				final int cbremainPushCallback = unremainPushMessage;
				// Same dispatch as remote pushes, but with pushType 2 so native code can tell
				// local events from remote ones.
				if ( pushCallback != null) {
					pushCallback.onReceivedLocalPush(cbPushID, cbremainPushCallback);
				} else if ( pushCallbackRef != 0 && glView != null ) {
					glView.queueEvent(new Runnable() {
						@Override
						public void run() {
							jniPushCallback(pushCallbackRef, 2, cbPushID, cbremainPushCallback);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Clears both targets and removes the listener from PushImpl, so later events are not
	 * delivered until a handler is registered again. The isStarted check at the end has nothing
	 * after it.
	 */
	public synchronized void unRegisterCallbackHandler() {
		LoggerImpl.INSTANCE.i(LOG_TAG, "unRegisterCallbackHandler");
		pushCallback = null;
		pushCallbackRef = 0;
		
		PushImpl.INSTANCE.setC2SPushCallback(null);

		if ( !isStarted ) {
			LoggerImpl.INSTANCE.i(LOG_TAG, "unRegisterCallbackHandler, Push is not started");
			return;
		}
	}
	
	/**
	 * The Unity handler uses the same shared callback state, so removing it also removes any Java
	 * or native handler.
	 */
	public synchronized void unRegisterUnityCallbackHandler() {
		LoggerImpl.INSTANCE.i(LOG_TAG, "unRegisterUnityCallbackHandler");
		
		unRegisterCallbackHandler();
	}

	@Deprecated
	public synchronized void setOperationOnRunning(boolean isOnRunning) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "setOperationOnRunning");
		PushImpl.INSTANCE.setOperationOnRunning(isOnRunning);
	}
	
	public synchronized void setOperationLocalPushOnRunning( boolean isOnRunning ) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "setOperationLocalPushOnRunning");
		PushImpl.INSTANCE.setOperationLocalPushOnRunning(isOnRunning);
	}

	/**
	 * Despite its name, this sets the same remote-push flag as setOperationRemotePushOnRunning.
	 */
	@Deprecated
	public synchronized void setOperationGCMPushOnRunning( boolean isOnRunning ) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "setOperationGCMPushOnRunning");
		PushImpl.INSTANCE.setOperationRemotePushOnRunning(isOnRunning);
	}
	
	public synchronized void setOperationRemotePushOnRunning( boolean isOnRunning ) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "setOperationGCMPushOnRunning");
		PushImpl.INSTANCE.setOperationRemotePushOnRunning(isOnRunning);
	}

	/**
	 * PushImpl reports the flag as an int; only 1 maps to true, and any other value to false.
	 */
	public synchronized boolean getOperationLocalPushOnRunning() {
		LoggerImpl.INSTANCE.i(LOG_TAG, "setOperationGCMPushOnRunning");
		return PushImpl.INSTANCE.getOperationLocalPushOnRunning() == 1 ? true : false;
	}
	
	/**
	 * Reads the same remote flag as getOperationRemotePushOnRunning.
	 */
	@Deprecated
	public synchronized boolean getOperationGCMPushOnRunning() {
		LoggerImpl.INSTANCE.i(LOG_TAG, "getOperationGCMPushOnRunning");
		return PushImpl.INSTANCE.getOperationRemotePushOnRunning() == 1 ? true : false;
	}

	public synchronized boolean getOperationRemotePushOnRunning() {
		LoggerImpl.INSTANCE.i(LOG_TAG, "getOperationGCMPushOnRunning");
		return PushImpl.INSTANCE.getOperationRemotePushOnRunning() == 1 ? true : false;
	}
	
	public String getRegistrationId() {
		LoggerImpl.INSTANCE.i(LOG_TAG, "getRegistrationId()");
		return PushImpl.INSTANCE.getRegistrationId();
	}

	public void requestPermission() {
		LoggerImpl.INSTANCE.i(LOG_TAG, "requestPermission()");
		PushImpl.INSTANCE.requestPushPermission();
	}

	/**
	 * Collects the loose overload parameters and maps them onto LocalPush fields under different
	 * names. Text goes to msg, msg to ticker, iconType to type, iconColor to icon, vibrate to
	 * sound, flashLight to active, customMSG to broadcastAction, stackState to buckettype, count
	 * to bucketsize and imgUrl to bigpicture. Every string starts as "" so that overloads can
	 * leave fields unset.
	 */
	private class RegisterLocalPushData {
		int notiID = 0;
		String title = "";
		String text = "";
		String msg = "";
		String iconType = "";
		String iconColor = "";
		String vibrate = "";
		String flashLight = "";
		long delaySec = 0;
		String customMSG = "";
		int stackState = 0;
		int count = 0;
		String bigtext = "";
		String imgUrl = "";
		
		/**
		 * Each longer overload first calls a shorter one and then sets its extra fields. The
		 * argument order must therefore match that overload exactly, or values land in the wrong
		 * fields.
		 */
		void RegisterLocalPushData(int notiID, String title, String text,
				String msg, String iconType, String iconColor, String vibrate,
				String flashLight, long delaySec) {
			this.notiID = notiID;
			this.title = title;
			this.text = text;
			this.msg = msg;
			this.iconType = iconType;
			this.iconColor = iconColor;
			this.vibrate = vibrate;
			this.flashLight = flashLight;
			this.delaySec = delaySec;
		}

		void RegisterLocalPushData(int notiID, String title, String text,
				String msg, String iconType, String iconColor, String vibrate,
				String flashLight, long delaySec, String customMSG) {
			RegisterLocalPushData(notiID, title, text, msg, iconType, iconColor, vibrate, flashLight, delaySec);
			this.customMSG = customMSG;
		}

		void RegisterLocalPushData(int notiID, String title, String text,
				String bigtext, String msg, String iconType, String iconColor, String vibrate,
				String flashLight, long delaySec){
			RegisterLocalPushData(notiID, title, text, msg, iconType, iconColor, vibrate, flashLight, delaySec);
			this.bigtext = bigtext;
		}

		void RegisterLocalPushData(int notiID, String title, String text,
				String bigtext, String msg, String iconType, String iconColor,
				String vibrate, String flashLight, long delaySec, String customMSG) {
			RegisterLocalPushData(notiID, title, text, msg, iconType, iconColor, vibrate, flashLight, delaySec, customMSG);
			this.bigtext = bigtext;
		}

		void RegisterLocalPushData(int notiID, String title, String text,
				String bigtext, String msg, String iconType, String iconColor,
				String vibrate, String flashLight, long delaySec,
				String customMSG, int stackState, int count) {
			RegisterLocalPushData(notiID, title, text, bigtext, msg, iconType, iconColor, vibrate, flashLight, delaySec, customMSG);
			this.stackState = stackState;
			this.count = count;
		}

		void RegisterLocalPushData(int notiID, String title, String text,
				String bigtext, String msg, String iconType, String iconColor,
				String vibrate, String flashLight, long delaySec,
				String customMSG, int stackState, int count, String imgUrl) {
			RegisterLocalPushData(notiID, title, text, bigtext, msg, iconType, iconColor, vibrate, flashLight, delaySec, customMSG, stackState, count);
			this.imgUrl = imgUrl;
		}
		
		/**
		 * Builds a new LocalPush from the collected fields, passing each string through the empty
		 * check. icon_color is never set here, so only the JSON and Bundle paths provide it.
		 */
		LocalPush getLocalPushData() {
			LocalPush localPush = new LocalPush();
			localPush.setNoticeID(notiID);
			localPush.setTitle(nullCheckForNonnullStringVariable(title));
			localPush.setMsg(nullCheckForNonnullStringVariable(text));
			localPush.setBigmsg(nullCheckForNonnullStringVariable(bigtext));
			localPush.setTicker(nullCheckForNonnullStringVariable(msg));
			localPush.setType(nullCheckForNonnullStringVariable(iconType));
			localPush.setIcon(nullCheckForNonnullStringVariable(iconColor));
			localPush.setSound(nullCheckForNonnullStringVariable(vibrate));
			localPush.setActive(nullCheckForNonnullStringVariable(flashLight));
			localPush.setAfter(delaySec);
			localPush.setBroadcastAction(nullCheckForNonnullStringVariable(customMSG));
			localPush.setBuckettype(stackState);
			localPush.setBucketsize(count);
			localPush.setBigpicture(nullCheckForNonnullStringVariable(imgUrl));
			return localPush;
		}

		/**
		 * Turns both null and "" into "", so a LocalPush built here never receives a null string.
		 */
		String nullCheckForNonnullStringVariable(String data) {
			return TextUtils.isEmpty(data) ? "" : data;
		}
	}
}

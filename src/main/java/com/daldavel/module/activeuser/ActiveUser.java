/*
 * Connects the game, from Java or from native code, to the auth, configuration, analytics and
 * permission singletons. Most public methods forward to an INSTANCE object. The asynchronous ones
 * wrap a library listener that maps a ResultAPI code to one of the small enums below. A Java
 * caller gets the result through the callback interface it passed in. Native code gets it when a
 * Runnable posted on viewEx.queueEvent calls a native notifier with the stored pointer and the
 * enum's int value. The activity, both notifiers and isInitialized are static, so every instance
 * shares them and the last write wins.
 */
package com.daldavel.module.activeuser;

import android.app.Activity;
import android.text.TextUtils;

import com.daldavel.module.activeuser.useragree.UserAgreeManager;
import com.daldavel.module.activeuser.useragree.UserAgreeNotifier;
import com.daldavel.module.adapter.LegacyModuleApater;
import com.daldavel.module.adapter.ModuleC2SAdapter;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.view.SurfaceViewWrapper;
import com.prilerex.hivecore.Configuration;
import com.prilerex.hivecore.Logger;
import com.galvivo.Auth;
import com.galvivo.Permission;
import com.galvivo.PlatformHelper;
import com.galvivo.ResultAPI;
import com.galvivo.analytics.AnalyticsImpl;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.auth.AuthImpl;
import com.galvivo.base.Android;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.promotion.PromotionImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActiveUser {
    private static final String LOG_TAG = "ActiveUser";
    /**
     * Static, so each constructor replaces it; showNoticePopup finishes this activity when
     * maintenance returns the open-URL-and-exit code.
     */
    private static Activity activity;
    /**
     * Static Java-side agreement listener; the listener registered in setUserAgreeNotifier reads
     * this field when a result arrives, so a later assignment takes effect without registering
     * again.
     */
    private static UserAgreeNotifier userAgreeNotifier;
    /**
     * Static Java-side receiver of the start() result: 0 when auth initializes with a non-empty
     * DID, 1 otherwise; while null, only the native path is told.
     */
    private static ActiveUserNotifier activeUserNotifier;
    
	/**
	 * Set only by the two-argument constructor, which also hands it to jniInitialize.
	 */
	private UserAgreeManager userAgreeManager;
	/**
	 * Queue used for every native notification; only the two-argument constructor sets it, so the
	 * native-notifier paths need an instance built that way.
	 */
	private SurfaceViewWrapper viewEx;
	private static AuthImpl.UserAgreeListener userAgreeListener;
	
    /**
     * Result of showNoticePopup; native code receives the int from getValue, so 0, 1 and -1 are
     * the contract.
     */
    public enum POPUP_STATE{
    	CLOSE(0),					// 공지 팝업을 닫은 경우
    	UNSHOWN(1),					// 공지 팝업을 오픈하지 않고 true로 리턴하는 경우 (3번 팝업이 발생하지 않았을 경우)
    	POPUP_STATE_ERROR(-1);		// 공지 팝업 결과 확인과정에서 에러가 발생한 경우
        
    	private int number;

    	private POPUP_STATE(int number) {
    		this.setValue(number);
    	}

    	private void setValue(int number) {
    		this.number = number;
    	}

    	public int getValue() {
    		return this.number;
    	}    	
    };
    
    /**
     * Result of getNoticePopupInfo: SHOW comes with a JSON string, while NOT_SHOW and
     * SHOW_POPUP_ERROR come with null.
     */
    public enum SHOW_POPUP{
    	SHOW(0),					// 공지 팝업을 오픈 해야 하는 경우
    	NOT_SHOW(1),				// 공지 팝업을 오픈 하지 않아도 되는 경우 (3번 팝업이 발생하지 않았을 경우)
    	SHOW_POPUP_ERROR(-1);		// 공지 팝업 결과 확인과정에서 에러가 발생한 경우   
    	
    	private int number;

    	private SHOW_POPUP(int number) {
    		this.setValue(number);
    	}

    	private void setValue(int number) {
    		this.number = number;
    	}

    	public int getValue() {
    		return this.number;
    	}    	
    };
    
    /**
     * Result of requestUserPermissions; the native notifier receives getValue unchanged.
     */
    public enum REQUEST_PERMISSION_STATE{
    	SUCCESS(0),						// 권한 요청 성공
    	ERROR(-1),						// 권한 요청 실패
    	NOT_SUPPORT_OS_VERSION(-2),	  	// OS 버전이 권한 기능을 지원하지 않는 경우
    	WRONG_TYPE_DATA(-3);			// 권한 요청 데이터가 빈 값이거나, 지정된 타입의 데이터가 아닌 경우
        
    	private int number;

    	private REQUEST_PERMISSION_STATE(int number) {
    		this.setValue(number);
    	}

    	private void setValue(int number) {
    		this.number = number;
    	}

    	public int getValue() {
    		return this.number;
    	}    	
    };
    
    
    public NoticeShowPopupCBWithData nspCBWithData = null;
    public NoticePopupInfoCBWithData npiCBWithData = null;
    public PermissionViewDataCBWithData pvdCBWithData = null;
    public RequestPermissionCBWithData rpCBWithData = null;
    /**
     * Native notifier addresses, where 0 means no native listener; each callback checks for 0
     * before it queues a native call, and setJNIUserAgreeNotifier and setJNIActiveUserNotifier
     * write them.
     */
    private long jniUserAgreeNotifierPointer = 0;
    private long jniActiveUserNotifierPointer = 0;
    
    // 유저 동의 결과를 받은 뒤 onCletResumed 에서 다시 알려주기 위한 상태값
    private boolean isOpenedUserAgreeUI = false;
    
    /**
     * 3번 popup window 결과 전송 콜백
     * @param state
     */
	public interface NoticeShowPopupCBWithData {
		/**
		 * Called by the maintenance listener in showNoticePopup with the state mapped from the
		 * ResultAPI code; the open-URL-and-exit code never reaches it.
		 */
		public void noticeShowPopupCBWithData(POPUP_STATE state);
	}
	
	/**
	 * 3번 popup window 정보 리턴 콜백
	 */
	public interface NoticePopupInfoCBWithData {
		/**
		 * info is the JSON built by convertAuthMaintenanceInfoToString when show is SHOW, and null
		 * otherwise.
		 */
		public void noticePopupInfoCBWithData(SHOW_POPUP show, String info);
	}
	
	/**
	 * 권한 뷰 데이터 콜백
	 */
	@Deprecated
	public interface PermissionViewDataCBWithData {
		/**
		 * info is the JSON from convertPermissionViewDataToString, or an empty string when there
		 * is no data or building it fails.
		 */
		public void permissionViewDataCBWithData(String info);
	}
	
	/**
	 * 런타임 권한 콜백
	 */
	public interface RequestPermissionCBWithData
	{
		/**
		 * On SUCCESS, the second argument carries the granted JSON and the third the denied JSON,
		 * e.g. {"grantedList":["a"]} and {"deniedList":[]}; on every other state both are null.
		 */
		public void requestPermissionCBWithData(REQUEST_PERMISSION_STATE state, String noticePacakgeName, String deniedPermissionsList);
	}
	

	/**
	 * Accepted by setModuleOrientation; any other int maps to UNDEFINED.
	 */
	public static final int MODULE_ORIENTATION_ALL = 0;
	public static final int MODULE_ORIENTATION_PORTRAIT = 1;
	public static final int MODULE_ORIENTATION_LANDSCAPE = 2;
	
	/**
	 * Sets only the shared activity; viewEx and userAgreeManager stay null, so the paths that call
	 * viewEx.queueEvent need the other constructor.
	 */
	public ActiveUser(Activity activity) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser");
		ActiveUser.activity = activity;
	}
	
    /**
     * On every construction, registers this object with ModuleManager and passes the agreement
     * manager to native initialization.
     */
    public ActiveUser(Activity activity, SurfaceViewWrapper viewEx){
    	LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser");
        ActiveUser.activity = activity;
        userAgreeManager = UserAgreeManager.getInstance();
        this.viewEx = viewEx;
        ModuleManager.getInstance().setActiveUser(this);
        this.jniInitialize(userAgreeManager);
    }
    
    
    /**
     * Defaults to the live server, which falls into the REAL branch below.
     */
    public void start(){
        this.start(ModuleManager.SERVER_STATE.LIVE_SERVER);
    }
    
	/**
	 * Maps the server state to a zone: SANDBOX_SERVER to SANDBOX, STAGING_SERVER to TEST,
	 * DEV_SERVER to DEV, and anything else, null included, to REAL.
	 */
	public void start(ModuleManager.SERVER_STATE server) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser start(SERVER_STATE server)");
		if (server == ModuleManager.SERVER_STATE.SANDBOX_SERVER) {
			ConfigurationImpl.INSTANCE
					.setZone(Configuration.ZoneType.SANDBOX);
		} else if (server == ModuleManager.SERVER_STATE.STAGING_SERVER) {
			ConfigurationImpl.INSTANCE.setZone(Configuration.ZoneType.TEST);
		} else if (server == ModuleManager.SERVER_STATE.DEV_SERVER) {
			ConfigurationImpl.INSTANCE.setZone(Configuration.ZoneType.DEV);
		} else {
			ConfigurationImpl.INSTANCE.setZone(Configuration.ZoneType.REAL);
		}
		// Zone and interface type are both set before initialization is posted, and the zone is
		// read back from configuration when that call runs.
		Configuration.INSTANCE.setInterfaceType(Configuration.InterfaceType.C2S);
		
		// Reports the init result both to the Java notifier, directly on the callback's thread,
		// and to native code through viewEx's queue, with one rule: success with a non-empty DID
		// gives 0, anything else 1.
		Auth.AuthInitializeListener eventListener = new Auth.AuthInitializeListener() {
			@Override
			public void onAuthInitialize(ResultAPI result, Auth.AuthInitResult authInitResult) {
				if(activeUserNotifier != null) {
					if (result.getCode() == ResultAPI.Code.Success) {
						if (authInitResult != null && !TextUtils.isEmpty(authInitResult.getDid())) {
									
							LoggerImpl.INSTANCE.i(
									LOG_TAG, "activeUserNotifier getDID Success");
							activeUserNotifier.onActiveUserResult(0);
							 
						} else {
							LoggerImpl.INSTANCE.i(
									LOG_TAG, "activeUserNotifier getDID Fail");
							activeUserNotifier.onActiveUserResult(1);
						}
					} else {
						LoggerImpl.INSTANCE.i(
								LOG_TAG, "activeUserNotifier resultAPI fail");
						activeUserNotifier.onActiveUserResult(1);
					}
					// Marking setup done makes later setAnalyticsLogSettings calls return without
					// changes; on this path it happens only when a Java notifier exists.
					isInitialized = true;
				}
				// Independent of the Java branch, so both can fire for the same result.
				if (jniActiveUserNotifierPointer != 0) {

					viewEx.queueEvent(new Runnable() {
						@Override
						public void run() {
							if (result.getCode() == ResultAPI.Code.Success) {
								if (authInitResult != null && !TextUtils.isEmpty(authInitResult.getDid())) {

									LoggerImpl.INSTANCE.i(
											LOG_TAG, "jniActiveUserNotifierPointer getDID Success");
									jniActiveUserNotifier(
											jniActiveUserNotifierPointer, 0);
								} else {
									LoggerImpl.INSTANCE.i(
											LOG_TAG, "jniActiveUserNotifierPointer getDID Fail");

									jniActiveUserNotifier(
											jniActiveUserNotifierPointer, 1);
								}
							} else {
								LoggerImpl.INSTANCE.i(
										LOG_TAG, "jniActiveUserNotifierPointer resultAPI fail");
								jniActiveUserNotifier(
										jniActiveUserNotifierPointer, 1);
							}
							isInitialized = true;
						}
					});
				}
			}
		};
		
		// The adapter is installed before initialization is posted to the main thread.
		LegacyModuleApater.Companion.setModuleAdapter(ModuleC2SAdapter.getInstance());
		// initializeV1 runs on the main thread with the configured zone and the listener above;
		// its third argument is null.
		Android.INSTANCE.runOnMainThread(() -> AuthImpl.INSTANCE.initializeV1(
				ConfigurationImpl.INSTANCE.getZone(), eventListener, null));
	}

	/**
	 * The notice-popup flag is set before start, so it is already in place when initialization is
	 * queued.
	 */
	public void start(ModuleManager.SERVER_STATE server, boolean isShowNoticePopup) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser start(SERVER_STATE server, boolean isShowNotice)");
		AuthImpl.INSTANCE.setShowsNoticePopup(isShowNoticePopup);
		this.start(server);
	}
	
	/**
	 * Turns the boolean from Auth into 1 or 0 for callers that take an int.
	 */
	public int setEmergencyModeWithUid(String uid) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setEmergencyModeWithUid");
		return Auth.INSTANCE.setEmergencyModeWithUid(uid) ? 1 : 0;
	}
	
	public void setServerId(String serverId) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setServerId");
		ConfigurationImpl.INSTANCE.setServerId(serverId);
	}
	
   /**
    * Same as setServerId, then calls requestNavigation again once the id has changed.
    */
   public void updateServerId(String serverId) {
	   LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser updateServerId");
       this.setServerId(serverId);
       PromotionImpl.INSTANCE.requestNavigation();
    }
	
	public void setGameLanguage(String lang) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setGameLanguage");
		Configuration.INSTANCE.setGameLanguage(lang);
	}
	
    /**
     * Same as setGameLanguage, then calls requestNavigation again once the language has changed.
     */
    public void updateGameLanguage(String lang) {
    	LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser updateGameLanguage");
    	this.setGameLanguage(lang);
    	PromotionImpl.INSTANCE.requestNavigation();
    } 	

	/**
	 * The seconds value goes unchanged to the HTTP connect timeout setter.
	 */
	public void setNetworkTimeoutSeconds(int seconds) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setNetworkTimeoutSeconds");
		ConfigurationImpl.INSTANCE.setHttpConnectTimeout(seconds);
	}
	
	public String getVersion() {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser getVersion");
		return ConfigurationImpl.INSTANCE.getModuleVersion();
	}
	
	/**
	 * This method's own log line is written before the enable flag changes.
	 */
	public void setLogged(boolean enable) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setLogged");
		Logger.INSTANCE.setLogEnable(enable);
	}
	
	public void setUseHercules(boolean useHercules) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setUseHercules : " + useHercules);
		ConfigurationImpl.INSTANCE.setUseHercules(useHercules);
	}

	public String getHiveCountry() {
		String country = ConfigurationImpl.INSTANCE.getHiveCountry();
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser getHiveCountry : " + country);
		return country;
	}
	
	public String getChannel() {
		String channel = ConfigurationImpl.INSTANCE.getChannel();
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser getChannel : " + channel);
		return channel;
	}
	
	/**
	 * A null channel is logged but ignored, and the previous channel stays.
	 */
	public void setChannel(String channel) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setChannel : " + channel);
		if (channel != null) {
			ConfigurationImpl.INSTANCE.setChannel(channel);
		}
	}
	
	/**
	 * After an agreement result has gone to native code, sends code 0 to native once more;
	 * clearing the flag first means a second resume sends nothing.
	 */
	public void onCletResumed() {
		if(isOpenedUserAgreeUI) {
			isOpenedUserAgreeUI = false;
			LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser onCletResumed");
			jniUserAgreeNotifier(jniUserAgreeNotifierPointer, 0);
		}
	}
	
	/**
	 * Static, so it can be read without an instance.
	 */
	public static String getDID() {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser getDID");
		return AuthImpl.INSTANCE.getDID();
	}

    /**
     * Writes the static field, so all instances share the notifier.
     */
    public void setActiveUserNotifier(ActiveUserNotifier activeUserNotifier) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setActiveUserNotifier");
    	this.activeUserNotifier = activeUserNotifier;
    }
    
    /**
     * Stores the Java notifier and registers a new listener with AuthImpl on each call; that
     * listener reads the static notifier and the native pointer only when a result arrives.
     */
    public void setUserAgreeNotifier(UserAgreeNotifier userAgreeNotifier){
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setUserAgreeNotifier");
    	this.userAgreeNotifier = userAgreeNotifier;
    	
    	AuthImpl.UserAgreeListener listener = new AuthImpl.UserAgreeListener() {
			@Override
			public void onUserAgreeResult(int callbackMsg) {
				if(ActiveUser.userAgreeNotifier != null) {
					LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setUserAgreeNotifie, onUserAgreeResult");
					ActiveUser.userAgreeNotifier.onUserAgreeResult(callbackMsg);
				}
				if (jniUserAgreeNotifierPointer != 0) {
					// Set before queuing, so the next onCletResumed also sends code 0 to native
					// code.
					isOpenedUserAgreeUI = true;
					LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setUserAgreeNotifie, onUserAgreeResult(jniUserAgreeNotifierPointer)");
					viewEx.queueEvent(new Runnable() {
						@Override
						public void run() {
							jniUserAgreeNotifier(jniUserAgreeNotifierPointer, callbackMsg);
						}
					});
				}
			}
		};
		AuthImpl.INSTANCE.setUserAgreeListener(listener);

    }
    
    /**
     * Opens the terms through AuthImpl; the listener ignores the ResultAPI it receives.
     */
    public void showUserAgreeTerms(){
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser showUserAgreeTerms");
    	Auth.AuthShowTermsListener listener = new Auth.AuthShowTermsListener() {
			
			@Override
			public void onAuthShowTerms(ResultAPI resultAPI) {

			}
		};
		AuthImpl.INSTANCE.showTerms(listener);
    }
    
    /**
     * termCode is passed unchanged to AuthImpl.showTerms, and the listener ignores its result here
     * as well.
     */
    public void showUserAgreeTerms(String termCode){
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser showUserAgreeTerms(String url)");
		
    	Auth.AuthShowTermsListener listener = new Auth.AuthShowTermsListener() {
			
			@Override
			public void onAuthShowTerms(ResultAPI resultAPI) {

			}
		};
		
		AuthImpl.INSTANCE.showTerms(termCode, listener);
    }
    
    @Deprecated
    public void setEnableRequestStoragePermission() {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setEnableRequestStoragePermission");
   		AuthImpl.INSTANCE.setEnableRequestStoragePermission();
    }
 
    
    /**
     * Runs showNoticePopup and posts the state's int, together with callbackVal, to the native
     * notifier on viewEx's queue.
     */
    private void jniShowNoticePopup(final long callbackVal)
    {
    	showNoticePopup(new NoticeShowPopupCBWithData()
    	{
			@Override
			public void noticeShowPopupCBWithData(final POPUP_STATE state) {
				viewEx.queueEvent(new Runnable()
				{
					@Override
					public void run()
					{					
						jniNoticeShowPopupNotifier(callbackVal, state.getValue());
					}
				});
			}
		});
    }
    
	/**
	 * 3번 팝업 노출 유무과 결과값을 확인 할 수 있습니다.
	 * @param nspCallBack
	 */
	public void showNoticePopup(final NoticeShowPopupCBWithData nspCallBack)
	{
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser showNoticePopup");
		// Mapping: Success gives CLOSE when an action string is present and UNSHOWN otherwise; the
		// exit, done and default codes give CLOSE; the timeover, response-fail, network-error and
		// unknown codes give POPUP_STATE_ERROR; the open-URL code finishes the activity and sends
		// no callback.
		Auth.AuthMaintenanceListener listener = new Auth.AuthMaintenanceListener() {
			@Override
			public void onAuthMaintenance(ResultAPI resultAPI, Auth.AuthMaintenanceInfo authMaintenanceInfo) {
				if (nspCallBack != null) {
					if (resultAPI.getCode() == ResultAPI.Code.Success) {
						// Success with null info or an empty action string means no popup came up,
						// which is reported as UNSHOWN.
						if (authMaintenanceInfo != null
								&& !TextUtils.isEmpty(authMaintenanceInfo.getAction().getStringValue())) {
							nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.CLOSE);
						} else {
							nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.UNSHOWN);
						}
					} else if (resultAPI.getCode() == ResultAPI.Code.AuthMaintenanceTimeover_DoExit) {
						// 작업시간 초과로 인한 앱 종료를 해야 하는 경우.
						nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.POPUP_STATE_ERROR);
					} else if (resultAPI.getCode() == ResultAPI.Code.AuthMaintenanceActionOpenURL_DoExit) {
						// 결과값을 전달하지 않고 앱을 종료한다.
						activity.finish();	
					} else if (resultAPI.getCode() == ResultAPI.Code.AuthMaintenanceActionExit_DoExit) {
						// 게임 종료가 필요한 경우.
						nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.CLOSE);
					} else if (resultAPI.getCode() == ResultAPI.Code.AuthMaintenanceActionDone) {
						// 공지 팝업을 닫은 경우.
						nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.CLOSE);
					} else if (resultAPI.getCode() == ResultAPI.Code.AuthMaintenanceActionDefault_DoExit) {
						// 시스템상 게임 종료가 필요한 경우.
						nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.CLOSE);
					} else if (resultAPI.getCode() == ResultAPI.Code.AuthResponseFailCheckMaintenance) {
						nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.POPUP_STATE_ERROR);
					} else if (resultAPI.getCode() == ResultAPI.Code.AuthNetworkErrorCheckMaintenance) {
						nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.POPUP_STATE_ERROR);
					} else {
						nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.POPUP_STATE_ERROR);
					}
				}

			}
		};

		// Passes true here, while getNoticePopupInfo makes the same check with false.
		AuthImpl.INSTANCE.checkMaintenance(true, listener);
	}
    
	/**
	 * Same bridge as jniShowNoticePopup, forwarding the SHOW_POPUP int and the JSON string.
	 */
	private void jniGetNoticePopupInfo(final long callbackVal)
	{
		getNoticePopupInfo(new NoticePopupInfoCBWithData()
		{
			@Override
			public void noticePopupInfoCBWithData(final SHOW_POPUP show, final String data) {
				viewEx.queueEvent(new Runnable()
				{
					@Override
					public void run()
					{				
						jniNoticePopupNotifier(callbackVal, show.getValue(), data);
					}
				});
			}
		});
	}
	
	/**
	 * 3번 팝업 노출 유무와 해당 팝업의 정보값을 리턴 해줍니다.
	 * @param npCallBack
	 */
	public void getNoticePopupInfo(final NoticePopupInfoCBWithData npCallBack)
	{
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser getNoticePopupInfo");

		// Success with info gives SHOW plus the converted JSON, Success without info gives
		// NOT_SHOW, and every other code gives SHOW_POPUP_ERROR with null.
		Auth.AuthMaintenanceListener listener = new Auth.AuthMaintenanceListener() {
			@Override
			public void onAuthMaintenance(ResultAPI resultAPI, Auth.AuthMaintenanceInfo authMaintenanceInfo) {
				if (npCallBack != null) {
					if (resultAPI.getCode() == ResultAPI.Code.Success) {
						if (authMaintenanceInfo != null) {
							// SHOW is reported even when the converted string is empty, which
							// happens when originResponse is missing or parsing fails.
							npCallBack.noticePopupInfoCBWithData(SHOW_POPUP.SHOW, convertAuthMaintenanceInfoToString(authMaintenanceInfo));
						} else {
							npCallBack.noticePopupInfoCBWithData(SHOW_POPUP.NOT_SHOW, null);
						}
					} else if (resultAPI.getCode() == ResultAPI.Code.AuthResponseFailCheckMaintenance) {
						npCallBack.noticePopupInfoCBWithData(SHOW_POPUP.SHOW_POPUP_ERROR, null);
					} else if (resultAPI.getCode() == ResultAPI.Code.AuthNetworkErrorCheckMaintenance) {
						npCallBack.noticePopupInfoCBWithData(SHOW_POPUP.SHOW_POPUP_ERROR, null);
					} else {
						npCallBack.noticePopupInfoCBWithData(SHOW_POPUP.SHOW_POPUP_ERROR, null);
					}
				}
			}
		};

		AuthImpl.INSTANCE.checkMaintenance(false, listener);
	}

    /**
     * Builds {"type":"notice","data":{...},"show":true}; data always holds errno, error and
     * notice_show 1, and the notice fields only when originResponse has a notice. Null info, a
     * missing originResponse or a parse failure leave the empty string.
     */
    private String convertAuthMaintenanceInfoToString(Auth.AuthMaintenanceInfo authMaintenanceInfo) {
			LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertAuthMaintenanceInfo");
			String result = "";
			if (authMaintenanceInfo != null) {
				LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertAuthMaintenanceInfo, authMaintenanceInfo is not null");
				try {
					if (authMaintenanceInfo.toJSON().has("originResponse")){
						LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertAuthMaintenanceInfo, originResponse is not null");
						JSONObject outerJSON = new JSONObject();
						JSONObject innerJSON = new JSONObject();
						// originResponse is read as a string field of the info's JSON, so it is
						// parsed into an object here.
						JSONObject originResponse = new JSONObject(authMaintenanceInfo.toJSON().optString("originResponse"));
						outerJSON.put("type", "notice");
						innerJSON.put("errno", originResponse.optString("errno"));
						innerJSON.put("error", originResponse.optString("error"));
						// Client side compatibility
						innerJSON.put("notice_show", 1);

						// Has its own try, so a bad notice field keeps errno and error: an action
						// of "abc" makes Integer.valueOf throw, title, message and button stay,
						// and url, remaining_time and button_list are skipped.
						try {
							// document's notice_title, notice_message, notice_button, notice_action
							if (originResponse.has("notice")) {
								LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertAuthMaintenanceInfo, notice is not null");
								innerJSON.put("notice_title", originResponse.optJSONObject("notice").optString("title"));
								innerJSON.put("notice_message", originResponse.optJSONObject("notice").optString("message"));
								innerJSON.put("notice_button", originResponse.optJSONObject("notice").optString("button"));
								// action arrives as text and is stored as an int; an empty or
								// non-numeric value throws here.
								innerJSON.put("notice_action", Integer.valueOf(originResponse.optJSONObject("notice").optString("action")));
								innerJSON.put("notice_url", originResponse.optJSONObject("notice").optString("url"));
								innerJSON.put("remaining_time", originResponse.optJSONObject("notice").optLong("remaining_time"));
								innerJSON.put("button_list", originResponse.optJSONObject("notice").optJSONArray("button_list"));
							}
						} catch (Exception e) {
							LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertAuthMaintenanceInfo, notice data parsing exception");
							e.printStackTrace();
						}
						outerJSON.put("data", innerJSON);
						// show is true whenever originResponse exists, even when it has no notice.
						outerJSON.put("show", true);
						result = outerJSON.toString();
					} else {
						LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertAuthMaintenanceInfo, originResponse is null");
					}
				}catch(Exception e){
					LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertAuthMaintenanceInfo, authMaintenanceInfo parsing exception");
					e.printStackTrace();
				}
			} else {
				LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertAuthMaintenanceInfo, authMaintenanceInfo is null");
			}

		return result;
    }
    
    
	/**
	 * Posts the permission view JSON, with callbackVal, to the native notifier on viewEx's queue.
	 */
	private void jniRequestPermissionViewData(final long callbackVal) {
		requestPermissionViewData(new PermissionViewDataCBWithData() {

			@Override
			public void permissionViewDataCBWithData(final String info) {
				viewEx.queueEvent(new Runnable() {
					@Override
					public void run() {
						jniPermissionViewDataNotifier(callbackVal, info);
					}
				});
			}
		});
	}

	@Deprecated
	public void requestPermissionViewData(final PermissionViewDataCBWithData pvdCallBack) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser requestPermissionViewData");

		Permission.PermissionViewDataListener listener = new Permission.PermissionViewDataListener() {
			@Override
			public void onPermissionViewData(ResultAPI resultAPI, Permission.PermissionViewData pvData) {
				// All three branches pass the same converted data, so the result code does not
				// change what the callback gets.
				if (resultAPI.getCode() == ResultAPI.Code.AuthSkipPermissionView) {
					pvdCallBack.permissionViewDataCBWithData(convertPermissionViewDataToString(pvData));
				} else if (resultAPI.getCode() == ResultAPI.Code.AuthInProgressRequestPermissionViewData) {
					pvdCallBack.permissionViewDataCBWithData(convertPermissionViewDataToString(pvData));
				} else {
					pvdCallBack.permissionViewDataCBWithData(convertPermissionViewDataToString(pvData));
				}
			}
		};

		AuthImpl.INSTANCE.requestPermissionViewData(listener);
	}

	/**
	 * Produces {"contents":...,"permissions":[...],"commons":[...]}, each entry holding title,
	 * contents, nativePermissionName and the category id; an error outside the loops leaves an
	 * empty string.
	 */
	private String convertPermissionViewDataToString(Permission.PermissionViewData pvData) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertPermissionViewDataToString");

		String result = "";
		if (pvData != null) {
			LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertPermissionViewDataToString, pvData is not null");
			try {
				JSONObject resultJSON = new JSONObject();
				JSONArray permissionsJSONArray = new JSONArray();
				JSONArray commonPermissionsJSONArray = new JSONArray();

				resultJSON.put("contents", pvData.getContents());

				// Each entry has its own try, so an item that throws is left out alone and the
				// rest are kept.
				for (int i = 0; i < pvData.getPermissions().size(); i++) {
					JSONObject perJSON = new JSONObject();
					try {
						perJSON.put("title", pvData.getPermissions().get(i).getTitle());
						perJSON.put("contents", pvData.getPermissions().get(i).getContents());
						perJSON.put("nativePermissionName", pvData.getPermissions().get(i).getNativePermissionName());
						perJSON.put("permissionCategory", pvData.getPermissions().get(i).getPermissionCategory().getId());

						permissionsJSONArray.put(perJSON);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Same per-entry handling for the common permissions, which go to their own array.
				for (int i = 0; i < pvData.getCommons().size(); i++) {
					JSONObject perJSON = new JSONObject();
					try {
						perJSON.put("title", pvData.getCommons().get(i).getTitle());
						perJSON.put("contents", pvData.getCommons().get(i).getContents());
						perJSON.put("nativePermissionName", pvData.getCommons().get(i).getNativePermissionName());
						perJSON.put("permissionCategory", pvData.getCommons().get(i).getPermissionCategory().getId());

						commonPermissionsJSONArray.put(perJSON);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				resultJSON.put("permissions", permissionsJSONArray);
				resultJSON.put("commons", commonPermissionsJSONArray);

				result = resultJSON.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * isOn 이 true중인 상태라면, 피처폰에서 권한 유닛이 나옵니다.
	 * <br/>
	 * isOn 이 false중이라면, 안드로이드 권한 팝업이 나옵니다. (기본값)
	 * @param isOn(피처폰에서 사용)
	 */
	@Deprecated
	public void setIsShowPermissionView(boolean isOn) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setIsShowPermissionView, isOn : " + isOn);
   		AuthImpl.INSTANCE.setPermissionViewState(isOn);
	}
	
	/**
	 * 퍼널 로그를 전송합니다.
	 * @param funnelName
	 * @param funnelData
	 */
	public void sendFunnelsLogs(String funnelName, String funnelData)
	{
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser sendFunnelsLogs");
		// A null name is ignored; funnelData is passed on as given, even when null.
		if (funnelName != null) {
			AuthImpl.INSTANCE.sendFunnelsLogs(funnelName, funnelData);
		}
	}
	
	/**
	 * 익스프레스 로그를 서버에 전송합니다.
	 * 전송 요청을 하면 1을 리턴합니다.
	 * logJson값이 오류가 있을 경우 0을 리턴합니다.
	 * @param logJson
	 * @return
	 */
	public int sendAnalyticsLog(String logJson)
	{
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser sendAnalyticsLog");

		JSONObject logJsonObj = null;
		try {
			// A parse failure is swallowed and leaves logJsonObj null, which the check below turns
			// into 0; e.g. "{}" returns 1, and "[1]", an empty string or null returns 0.
			logJsonObj = new JSONObject(logJson);
		} catch (Exception e) {}

		if (logJsonObj == null || TextUtils.isEmpty(logJson)) {
			return 0;
		} else {
			AnalyticsImpl.INSTANCE.sendAnalyticsLog(logJsonObj);
			return 1;
		}
	}
	
	/**
	 * Shared across instances and set when start's init result is delivered; after that, analytics
	 * settings stop changing.
	 */
	private static boolean isInitialized = false; 
	/**
	 * <pre>
	 * isInitialized = true 의 경우 함수가 호출되어도 아무런 작동을 하지 않습니다.
	 * 
	 * sendLimit : 이벤트 전송 기준 값(> 0 인 경우에만 설정) 
	 * queueLimit : 이벤트 큐 최고사이즈(> 0 인 경우에만 설정) 
	 * sendCycleSeconds : 이벤트 전송주기(Seconds)(> 0 인 경우에만 설정)
	 * 
	 * 설정 값이 없을 시 default로 세팅 됩니다.</pre>
	 * @param sendLimit
	 * @param queueLimit
	 * @param sendCycleSeconds
	 */
    public synchronized void setAnalyticsLogSettings(int sendLimit, int queueLimit, int sendCycleSeconds)
    {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setAnalyticsLogSettings");

		// Once start has delivered its result, calls return without changing anything.
		if (isInitialized == true) {
			return;
		}
		
		// Zero or negative values keep the current setting; e.g. (0, 500, -1) changes only the
		// queue limit.
		if (sendLimit > 0) {
			ConfigurationImpl.INSTANCE
					.setAnalyticsSendLimit(sendLimit);
		}
		if (queueLimit > 0) {
			ConfigurationImpl.INSTANCE
					.setAnalyticsQueueLimit(queueLimit);
		}
		if (sendCycleSeconds > 0) {
			try {
				ConfigurationImpl.INSTANCE.setAnalyticsSendCycleSeconds(
						sendCycleSeconds);
			} catch (Exception e) {
				
			}
		}
    }

	
	/**
	 * Posts the state int and both JSON strings, with callbackVal, to the native notifier on
	 * viewEx's queue.
	 */
	private void jniRequestUserPermissions(String permissions,final long callbackVal) {
		requestUserPermissions(permissions, new RequestPermissionCBWithData() {

			@Override
			public void requestPermissionCBWithData(final REQUEST_PERMISSION_STATE state, final String noticePacakgeName,
					final String deniedPermissionsList) {

				viewEx.queueEvent(new Runnable() {
					@Override
					public void run() {
						jniRequestUserPermissionsNotifier(callbackVal, state.getValue(), noticePacakgeName, deniedPermissionsList);
					}
				});
			}
		});
	}
	
	/**
	 * json 형태의 문자열로 런타임 권한을 요청합니다.
	 * 예) {"requests" : ["permission1", "permission2"]}
	 * 
	 * 요청 결과는 rpCallBack 으로 전달됩니다.
	 * 빈 값이 전달되면 WRONG_TYPE_DATA 로 콜백됩니다.
	 * 
	 * @param permissions (String Type)
	 * @param rpCallBack
	 */
	public void requestUserPermissions(String permissions, final RequestPermissionCBWithData rpCallBack) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser requestUserPermissions");
		
		// With no callback there is nowhere to report, so nothing is requested.
		if (rpCallBack == null) {
			LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser requestUserPermissions, callback is null");
			return;
		}
		
		// null and "" both count as empty and are reported as WRONG_TYPE_DATA.
		if (TextUtils.isEmpty(permissions)) {
			LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser requestUserPermissions, requests are empty");
			rpCallBack.requestPermissionCBWithData(REQUEST_PERMISSION_STATE.WRONG_TYPE_DATA, null, null);
			return;
		}

		JSONObject resultJson = new JSONObject();
		List<String> permissionList = new ArrayList<String>();

		// A malformed string or a missing requests array is only logged, and the request still
		// goes out with whatever was collected, possibly an empty list; a non-string element
		// throws on the cast and ends collection at that element.
		try {
			JSONObject jsonObject = new JSONObject(permissions);
			JSONArray jsonArray = jsonObject.getJSONArray("requests");
			for (int i = 0; i < jsonArray.length(); i++) {
				permissionList.add((String) jsonArray.get(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		PlatformHelper.RequestUserPermissionsListener listener = new PlatformHelper.RequestUserPermissionsListener() {
			@Override
			public void onRequestUserPermissions(ResultAPI resultAPI, List<String> grantedList, List<String> deniedList) {
				// Only Success produces JSON lists; the OS-version code and all other codes give
				// null strings.
				if (resultAPI.getCode() == ResultAPI.Code.Success) {
					rpCallBack.requestPermissionCBWithData(REQUEST_PERMISSION_STATE.SUCCESS, makePermissionListToString(true, grantedList), makePermissionListToString(false, deniedList));
				} else if (resultAPI.getCode() == ResultAPI.Code.PlatformHelperOSVersionNotSupported) {
					rpCallBack.requestPermissionCBWithData(REQUEST_PERMISSION_STATE.NOT_SUPPORT_OS_VERSION, null, null);
				} else {
					rpCallBack.requestPermissionCBWithData(REQUEST_PERMISSION_STATE.ERROR, null, null);
				}
			}

			// Wraps a list as {"grantedList":[...]} or {"deniedList":[...]}; a null list returns
			// null, and an empty list gives an empty array, e.g. {"deniedList":[]}.
			private String makePermissionListToString(boolean isGranted, List<String> permissionList) {
				JSONObject jsonObject = new JSONObject();
				if(permissionList != null) {
					JSONArray resultJsonObject = new JSONArray();

					for (String permission : permissionList) {
						try {
							resultJsonObject.put(permission);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					try {
						if (isGranted) {
							jsonObject.put("grantedList", resultJsonObject);
						} else {
							jsonObject.put("deniedList", resultJsonObject);
						}
					} catch (Exception e) {
						jsonObject = null;
						e.printStackTrace();
					}
				}else{
					jsonObject = null;
				}

				// A null object, whether from a null list or a failed put, returns null.
				if (jsonObject == null || TextUtils.isEmpty(jsonObject.toString())) {
					return null;
				} else {
					return jsonObject.toString();
				}
			}
		};

		// 권한 요청
		AuthImpl.INSTANCE.requestUserPermissions(permissionList, listener);
	}
	
	/**
	 * 모듈에서 출력되는 인터페이스의 화면 방향(가로,세로 회전 유무)을 정합니다. 
	 * 게임에서 전체화면인경우 ActiveUser.MODULE_ORIENTATION_ALL 로 가로세로 출력이 되도록 해야합니다.
	 * @param value
	 */
	public void setModuleOrientation(int value)
	{
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setModuleOrientation");

		// Maps the int constants to HiveOrientation; e.g. 2 gives LANDSCAPE and 5 gives UNDEFINED.
		switch (value) {
		case MODULE_ORIENTATION_ALL:
			ConfigurationImpl.INSTANCE
					.setHiveOrientation(com.galvivo.ui.Configuration.HiveOrientation.ALL);
			break;
		case MODULE_ORIENTATION_PORTRAIT:
			ConfigurationImpl.INSTANCE
					.setHiveOrientation(com.galvivo.ui.Configuration.HiveOrientation.PORTRAIT);
			break;
		case MODULE_ORIENTATION_LANDSCAPE:
			ConfigurationImpl.INSTANCE
					.setHiveOrientation(com.galvivo.ui.Configuration.HiveOrientation.LANDSCAPE);
			break;
		default:
			ConfigurationImpl.INSTANCE
					.setHiveOrientation(com.galvivo.ui.Configuration.HiveOrientation.UNDEFINED);
			break;
		}

		// Logs the orientation read back from configuration, so the logged value is whatever is
		// stored after the set.
		LoggerImpl.INSTANCE
				.i(LOG_TAG,
						"ActiveUser setModuleOrientation, set : "
								+ ConfigurationImpl.INSTANCE
										.getHiveOrientation().getValue());
	}

	
	/**
	 * Stores the native pointer and re-registers the agreement listener with a null Java notifier,
	 * so results reach only native code until a notifier is set again.
	 */
	private void setJNIUserAgreeNotifier(long jniNotifierPointer){
		this.jniUserAgreeNotifierPointer = jniNotifierPointer;
		
		setUserAgreeNotifier(null);
	}
	
	/**
	 * Read when start's init result arrives, so it has to be set by then for native code to get
	 * that result.
	 */
	private void setJNIActiveUserNotifier(long jniNotifierPointer){
		this.jniActiveUserNotifierPointer = jniNotifierPointer;
	}
	
	/**
	 * Take the stored pointer and an int code; apart from the call in onCletResumed, the Java side
	 * makes these calls through viewEx.queueEvent.
	 */
	private native void jniUserAgreeNotifier(long jniPointer, int code);
	private native void jniActiveUserNotifier(long jniPointer, int code);
	private native void jniInitialize(UserAgreeManager userAgreeManager);
	private native void jniUninitialize();
	
	/**
	 * Take the callbackVal that the matching private bridge method received, plus the enum's int
	 * and any string payload.
	 */
	private native void jniNoticeShowPopupNotifier(long notifier, int state);
	private native void jniNoticePopupNotifier(long notifier, int show, String info);
	private native void jniRequestUserPermissionsNotifier(long notifier, int state, String noticePacakgeName, String deniedPermissionsList);
	// deprecated
	private native void jniPermissionViewDataNotifier(long notifier, String info);

}

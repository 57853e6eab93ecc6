/*
 * Singleton that links the stored login session and the Google Play Games player id to server
 * calls, which run through one shared Peppermint request object. prepareAutoLoginForPGS runs a
 * fixed chain of checks: the static auto-login flag, then an existing session read by
 * getPeppermintSessionType, then whether Play Services and Games v2 are available. Only when all
 * pass does it fetch the player id on a worker thread and exchange it for a uid and session,
 * storing them as module properties. pgsPlayerIdUpdate uploads the player id only when it differs
 * from the saved one. Results reach callers as JSON carrying type, error_code, error_msg and
 * loginType.
 */
package com.daldavel.peppermint.util;

import android.text.TextUtils;

import com.daldavel.module.modulemanager.ModuleUtilManager;
import com.daldavel.peppermint.Peppermint;
import com.daldavel.peppermint.PeppermintCallback;
import com.prilerex.hivecore.Configuration;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.SocialV4;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.auth.AuthImpl;
import com.galvivo.base.Android;
import com.galvivo.base.HiveInitProvider;
import com.galvivo.base.Property;
import com.galvivo.promotion.PromotionImpl;
import com.galvivo.social.SocialKeys;
import com.galvivo.social.provider.SocialV4ProviderAdapter;

import org.json.JSONObject;

public class PeppermintUtilManager {
	private static final String LOG_TAG = "PeppermintUtilManager";
	
	/**
	 * Returns the instance created eagerly when the class loads, so no lazy creation or locking is
	 * involved.
	 */
	public static PeppermintUtilManager getInstance() {
		return peppermintUtilManager;
	}
	private PeppermintUtilManager() {}
	public static PeppermintUtilManager peppermintUtilManager = new PeppermintUtilManager();
	
	/**
	 * Static, so every request from this class, in both login and player-id updates, goes through
	 * this one Peppermint object.
	 */
	private static Peppermint peppermint = new Peppermint();

	//PGS auto login
	private static boolean enablePGSAutoLogin = false;
	
	/**
	 * The listener is registered before the ready flag is set, so it is already in place when
	 * engagement callbacks are allowed; its body ignores every event.
	 */
	public void setEngagementForHiveScheme(){
		LoggerImpl.INSTANCE.i(LOG_TAG, "setEngagementForHiveScheme");

		/**
		 * Receive engagement event from Hive.
		 */
		PromotionImpl.INSTANCE.setEngagementListener(new Promotion.EngagementListener(){
			@Override
			public void onEngagement(ResultAPI result, Promotion.EngagementEventType eventType, Promotion.EngagementEventState eventState, JSONObject jsonData) {
			}
		});
		/**
		 * When ready to receive engagement callback, need to set true by game.
		 */
		PromotionImpl.INSTANCE.setEngagementReady(true);
	}
	
	/**
	 * Logs nothing unless the result is non-null and the type is non-empty; optInt reports 0 when
	 * the JSON has no error_code.
	 */
	public void showLogWithJsonData(ResultAPI _result, String _type, JSONObject _json){
		LoggerImpl.INSTANCE.i(LOG_TAG, "showLogWithJsonData");

		if(_result != null && !TextUtils.isEmpty(_type)) {
			if (_result.getCode() == ResultAPI.Code.Success) {
				LoggerImpl.INSTANCE.i(LOG_TAG, "PeppermintPlugin " + _type + " success");
			} else {
				LoggerImpl.INSTANCE.i(LOG_TAG, "PeppermintPlugin " + _type + " fail");
			}
			try {
				if (_json != null && !TextUtils.isEmpty(_json.toString())) {
					LoggerImpl.INSTANCE.i(LOG_TAG, _type + " responseJsonData error_code : " + _json.optInt("error_code"));
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * The guest key is checked first, so when both properties hold values the result is
	 * "peppermint_guest"; null means neither is set or reading them threw.
	 */
	public String getPeppermintSessionType(){
		LoggerImpl.INSTANCE.i(LOG_TAG, "getPeppermintSessionType");
		try {
			String str = Property.Companion.getINSTANCE().getValue("peppermint");
			if(!TextUtils.isEmpty(Property.Companion.getINSTANCE().getValue("peppermint_guest"))){
				LoggerImpl.INSTANCE.i(LOG_TAG, "getPeppermintSessionType type peppermint_guest");
				return "peppermint_guest";
			}else if(!TextUtils.isEmpty(str)){
				LoggerImpl.INSTANCE.i(LOG_TAG, "getPeppermintSessionType type peppermint");
				return "peppermint";
			}
		} catch (Exception e){
			LoggerImpl.INSTANCE.i(LOG_TAG, "getPeppermintSessionType exception : " + e.toString());
		}
		LoggerImpl.INSTANCE.i(LOG_TAG, "getPeppermintSessionType type is null");
		return null;
	}

	/**
	 * A null callback returns before any JSON is built; if a put fails, the callback still
	 * receives whatever fields were added before the exception.
	 */
	public void failResponseForPGS(String type, int errorCode, String errorMsg, PeppermintCallback callback){
		LoggerImpl.INSTANCE.i(LOG_TAG, "failResponseForePGS");

		if(callback == null) return;
		JSONObject jsonObject = new JSONObject();

		try{
			jsonObject.put("type", type);
			jsonObject.put("error_code", errorCode);
			jsonObject.put("error_msg", errorMsg);
		}catch (Exception e){
			LoggerImpl.INSTANCE.i(LOG_TAG, "failResponseForePGS exception : " + e.toString());
		}

		callback.run(jsonObject);
	}

	/**
	 * Error codes follow the check order: 2000 when auto login is disabled, 2402 when a session
	 * exists, 2401 when Play Services or Games v2 is unavailable. These synchronous branches call
	 * responseCallback without a null check, so callers must pass one.
	 */
	public void prepareAutoLoginForPGS(final PeppermintCallback responseCallback){

		LoggerImpl.INSTANCE.i(LOG_TAG, "prepareAutoLoginForPGS on");
		if(!enablePGSAutoLogin){
			LoggerImpl.INSTANCE.i(LOG_TAG, "prepareAutoLoginForPGS enablePGSAutoLogin false");
			JSONObject json = new JSONObject();
			try{
				json.put("type", "pgs/check_login");
				json.put("error_code", 2000);
				json.put("error_msg", "Not enable pgs auto login.");
				json.put("loginType", "hive");

			}catch(Exception e){
				LoggerImpl.INSTANCE.i(LOG_TAG, "prepareAutoLoginForPGS enablePGSAutoLogin exception : "+e.toString());
			}
			responseCallback.run(json);
			return;
		}

		// Maps the session type to loginType: "peppermint" becomes auto_hive and
		// "peppermint_guest" becomes auto_guest.
		final String sessionStr = PeppermintUtilManager.getInstance().getPeppermintSessionType();
		if(sessionStr != null){
			LoggerImpl.INSTANCE.i(LOG_TAG, "prepareAutoLoginForPGS existPeppermintKey exist.");
			JSONObject json = new JSONObject();
			try{
				json.put("type", "pgs/check_login");
				json.put("error_code", 2402);
				json.put("error_msg", "Session is already exist.("+sessionStr+")");
				json.put("loginType", sessionStr.equals("peppermint") ? "auto_hive" : "auto_guest");

			}catch(Exception e){
				LoggerImpl.INSTANCE.i(LOG_TAG, "prepareAutoLoginForPGS existPeppermintKey exception : "+e.toString());
			}
			responseCallback.run(json);
			return;
		}

		if(Android.INSTANCE.isGooglePlayServicesAvailable(HiveInitProvider.initContext, false, 0) && SocialV4ProviderAdapter.Companion.getInstance(SocialV4.ProviderType.GOOGLE).isGamesV2()) {
			// The server exchange runs on a new thread, so in this branch the caller receives its
			// answer only after this method has returned.
			new Thread(new Runnable() {
				@Override
				public void run() {

					requestUidSessionFromPlayerId(new PeppermintCallback() {
						@Override
						public void run(JSONObject json) {
							// json is null when the player id request fails, in which case there
							// is nothing to log and the put below throws.
							if(json != null){
								LoggerImpl.INSTANCE.i(LOG_TAG, "prepareAutoLoginForPGS  callback json error_code : " + json.optInt("error_code"));
							}

							JSONObject resultObject = new JSONObject();
							try{
								json.put("type", "pgs/check_login");
								// On error_code 0 the uid, session key and peppermint value are
								// saved as module properties and loginType becomes auto_hive; any
								// other code gives hive_pgs. The callback receives the server JSON
								// itself, with type and loginType added.
								if(json.getInt("error_code")==0){
									resultObject.put("uid", json.getString("uid"));
									resultObject.put("did", json.getString("did"));
									resultObject.put("sessionkey", json.getString("sessionkey"));
									resultObject.put("peppermint", json.getString("peppermint"));
									ModuleUtilManager.getInstance().setProperty(SocialKeys.INSTANCE.getUID(), json.getString("uid"));
									ModuleUtilManager.getInstance().setProperty(SocialKeys.INSTANCE.getUID_SESSION_TOKEN(), json.getString("sessionkey"));
									ModuleUtilManager.getInstance().setProperty(SocialKeys.INSTANCE.getPEPPERMINT(), json.getString("peppermint"));
									json.put("loginType", "auto_hive");
								}else{
									json.put("loginType", "hive_pgs");
								}

								if(responseCallback != null)
									responseCallback.run(json);

							}catch(Exception e){
								// Reached when json is null or a required key such as error_code
								// or uid is missing; for example, a null json makes json.put
								// throw, and the caller gets error 2403 with loginType hive_pgs.
								LoggerImpl.INSTANCE.i(LOG_TAG, "prepareAutoLoginForPGS  exception : " + e.toString());
								JSONObject exceptionJson = new JSONObject();
								try{
									exceptionJson.put("type", "pgs/check_login");
									exceptionJson.put("error_code", 2403);
									exceptionJson.put("error_msg", "Parsing error.");
									exceptionJson.put("loginType", "hive_pgs");
								}catch(Exception ex){

								}
								if(responseCallback != null)
									responseCallback.run(exceptionJson);
							}
						}
					});
				}
			}).start();

		}else{
			LoggerImpl.INSTANCE.i(LOG_TAG, "prepareAutoLoginForPGS isGooglePlayServicesAvailable false or isGamesV2 false.");
			JSONObject json = new JSONObject();
			try{
				json.put("type", "pgs/check_login");
				json.put("error_code", 2401);
				json.put("error_msg", "Google service is not available.");
				json.put("loginType", "hive");

			}catch(Exception e){
				LoggerImpl.INSTANCE.i(LOG_TAG, "prepareAutoLoginForPGS isGooglePlayServicesAvailable exception : "+e.toString());
			}
			responseCallback.run(json);
		}
	}

	/**
	 * Needs a successful result and a non-empty player id JSON. It adds appid and did, then sends
	 * "aca_login_play_games_service"; on failure or a parse error it calls back with null, which
	 * the caller turns into 2403.
	 */
	private void requestUidSessionFromPlayerId(final PeppermintCallback responseCallback){

		LoggerImpl.INSTANCE.i(LOG_TAG, "requestUidSessionFromPlayerId");
		SocialV4ProviderAdapter.Companion.getInstance(SocialV4.ProviderType.GOOGLE).requestPlayerId(new SocialV4ProviderAdapter.SocialV4RequestListener() {
			@Override
			public void onComplete(ResultAPI result, String json) {
				if(result.getCode() == ResultAPI.Code.Success && !TextUtils.isEmpty(json)){
					LoggerImpl.INSTANCE.i(LOG_TAG, "requestUidSessionFromPlayerId, task success");
					try {
						JSONObject jsonObject = new JSONObject(json);
						jsonObject.put("appid", Configuration.INSTANCE.getAppId());
						jsonObject.put("did", AuthImpl.INSTANCE.getDID());

						peppermint.asyncRequest("aca_login_play_games_service", jsonObject, responseCallback);

					}catch(Exception e){
						LoggerImpl.INSTANCE.i(LOG_TAG, "requestUidSessionFromPlayerId, task process exception");
						responseCallback.run(null);
					}
				}else{
					LoggerImpl.INSTANCE.i(LOG_TAG, "requestUidSessionFromPlayerId, task fail");
					responseCallback.run(null);
				}
			}
		});
	}

	/**
	 * Unlike the login checks, this tests only Play Services and not Games v2; an exception counts
	 * as unavailable.
	 */
	public boolean isPGSAvailable(){
		LoggerImpl.INSTANCE.i(LOG_TAG, "isPGSAvailable");

		try{
			if(Android.INSTANCE.isGooglePlayServicesAvailable(HiveInitProvider.initContext, false, 0)){
				LoggerImpl.INSTANCE.i(LOG_TAG, "isPGSAvailable isGooglePlayServicesAvailable true");
				return true;
			}

		}catch(Exception e){
			LoggerImpl.INSTANCE.i(LOG_TAG, "isPGSAvailable isGooglePlayServicesAvailable exception : "+e.toString());
		}

		LoggerImpl.INSTANCE.i(LOG_TAG, "isPGSAvailable isGooglePlayServicesAvailable false");
		return false;
	}

	/**
	 * Does nothing unless auto login is enabled. No result goes back to the caller; a successful
	 * response only updates the saved player id property.
	 */
	public void pgsPlayerIdUpdate(){
		LoggerImpl.INSTANCE.i(LOG_TAG, "pgsPlayerIdUpdate");

		if(!enablePGSAutoLogin){
			LoggerImpl.INSTANCE.i(LOG_TAG, "pgsPlayerIdUpdate enablePGSAutoLogin false");
			return;
		}

		if(Android.INSTANCE.isGooglePlayServicesAvailable(HiveInitProvider.initContext, false, 0) && SocialV4ProviderAdapter.Companion.getInstance(SocialV4.ProviderType.GOOGLE).isGamesV2()) {
			// Runs on a worker thread, so the caller never waits for the update.
			new Thread(new Runnable() {
				@Override
				public void run() {
					requestUpdatePlayerId(new PeppermintCallback() {
						@Override
						public void run(JSONObject json) {
							if(json != null) {
								try {
									LoggerImpl.INSTANCE.i(LOG_TAG, "pgsPlayerIdUpdate, callback json : " + json.toString());
									// Saves the returned google_player_id only when the server
									// reports error_code 0; a null id is stored as an empty
									// string.
									if (json.getInt("error_code") == 0) {
										String playerId = json.getString("google_player_id");
										ModuleUtilManager.getInstance().setProperty(SocialKeys.INSTANCE.getPGS_PLAYERID(), playerId == null ? "" : playerId);
									}
								} catch (Exception e) {
									LoggerImpl.INSTANCE.i(LOG_TAG, "pgsPlayerIdUpdate exception : " + e.toString());
								}
							}
						}
					});
				}
			}).start();

		}else{
			LoggerImpl.INSTANCE.i(LOG_TAG, "pgsPlayerIdUpdate isGooglePlayServicesAvailable or isGamesV2 false");
		}
	}

	/**
	 * Unlike requestUidSessionFromPlayerId, the result code is not checked; only a non-empty JSON
	 * matters. The callback runs only when a request is actually sent, so an unchanged or empty id
	 * ends the chain silently.
	 */
	private void requestUpdatePlayerId(final PeppermintCallback responseCallback){

		LoggerImpl.INSTANCE.i(LOG_TAG, "requestUpdatePlayerId");
		SocialV4ProviderAdapter.Companion.getInstance(SocialV4.ProviderType.GOOGLE).requestPlayerId(new SocialV4ProviderAdapter.SocialV4RequestListener() {
			@Override
			public void onComplete(ResultAPI result, String json) {
				if(!TextUtils.isEmpty(json)){
					try {
						String savedPlayerId = ModuleUtilManager.getInstance().getProperty(SocialKeys.INSTANCE.getPGS_PLAYERID());
						JSONObject jsonObject = new JSONObject(json);
						String currentPlayerId = jsonObject.getString("google_player_id");

						// An empty current id clears the saved one, so the next non-empty id will
						// differ and be uploaded.
						if(TextUtils.isEmpty(currentPlayerId)) {
							LoggerImpl.INSTANCE.i(LOG_TAG, "requestUpdatePlayerId current PGS PlayerId is empty");
							ModuleUtilManager.getInstance().setProperty(SocialKeys.INSTANCE.getPGS_PLAYERID(), "");
						}else{
							// Send the player id when none is saved yet or it has changed
							if((savedPlayerId == null) || ((currentPlayerId != null) && !currentPlayerId.equals(savedPlayerId))) {
								// Example: saved "A" with current "A" sends nothing, while current
								// "B" sends a request with appid and the stored peppermint value
								// added.
								LoggerImpl.INSTANCE.i(LOG_TAG, "requestUpdatePlayerId asyncRequest call.");
								try {
									jsonObject.put("appid", Configuration.INSTANCE.getAppId());
									jsonObject.put("peppermint", ModuleUtilManager.getInstance().getProperty("peppermint"));
								} catch (Exception e) {
									LoggerImpl.INSTANCE.i(LOG_TAG, "requestUpdatePlayerId json exception : " + e.toString());
								}
								peppermint.asyncRequest("aca_login_play_games_service_set", jsonObject, responseCallback);

							}else{
								LoggerImpl.INSTANCE.i(LOG_TAG, "requestUpdatePlayerId savedPlayerId is not null and savedPlayerId equals currentPlayerId.");
							}
						}
					}catch(Exception e){
						LoggerImpl.INSTANCE.i(LOG_TAG, "requestUpdatePlayerId json parse exception : " + e.toString());
					}
				}else{
					LoggerImpl.INSTANCE.i(LOG_TAG, "requestUpdatePlayerId json is null.");
				}
			}
		});
	}

	/**
	 * This static flag gates both prepareAutoLoginForPGS and pgsPlayerIdUpdate and starts false,
	 * so it must be set to true before either does any PGS work.
	 */
	public void setEnablePGSAutoLogin(boolean _bln){
		LoggerImpl.INSTANCE.i(LOG_TAG, "setEnablePGSAutoLogin ("+_bln+")");
		enablePGSAutoLogin = _bln;

	}

	public boolean getEnablePGSAutoLogin(){
		LoggerImpl.INSTANCE.i(LOG_TAG, "getEnablePGSAutoLogin ("+enablePGSAutoLogin+")");
		return enablePGSAutoLogin;
	}
}

/*
 * Implements the SNS module on two back ends: the Peppermint library, which takes string request
 * paths and answers with JSON callbacks, and the AuthImpl and SocialHiveImpl singletons, which
 * take typed listeners. Each *Internal method reads its C2SModuleArgument, starts a request and
 * returns an empty C2SModuleError to mean "started". The real result reaches the caller later
 * through C2SModuleCompletionHandlerList.Run, often from a callback or worker thread. Peppermint
 * replies pass through FnHubCallbackWithJSON, FnHubFacebookCallback, FnHubGoogleplusCallback or
 * FnHubDialogCallback, each of which switches on the reply's "type". The flags progressLogin and
 * progressShow keep logins and dialogs from overlapping.
 */
package com.daldavel.module.internal.sns.hub;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleAppInfo;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleCompletionHandler;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.C2SModuleNetwork;
import com.daldavel.module.C2SModuleSns;
import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.peppermint.Peppermint;
import com.daldavel.peppermint.PeppermintCallback;
import com.daldavel.peppermint.util.PeppermintUtilManager;
import com.prilerex.hivecore.Configuration;
import com.galvivo.Auth;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.auth.AuthImpl;
import com.galvivo.auth.AuthKeys;
import com.galvivo.base.Property;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.social.SocialHiveImpl;
import com.galvivo.social.SocialKeys;
import com.galvivo.standalone.HiveLifecycle;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses fields that are not declared here, so they come from C2SModuleSns: social, sessionToken,
 * delegate, uid2vid, vid2uid, the new*Count values, isAuthDialogClear, isShowLog and TAG. Results
 * are passed between calls through those inherited fields as well as through the ones below.
 */
public class C2SModuleSnsHub extends C2SModuleSns {
	/**
	 * Key names in the two preference stores that migrateAccountInfo reads. Only the names live
	 * here, never the values; the two guest keys are also handed out by getGuestVidSessionKey and
	 * getGuestVidKey.
	 */
	private static final String LAST_HUB_SESSION_TOKEN = "awdaskjflsdfjkjvcc";
	private static final String LAST_AUTH_SESSION_TOKEN = "awdaskjfllasjfafs";
	private static final String LAST_GUEST_SESSION_TOKEN = "adjsdaflkefjlsdf";
	private static final String LAST_AUTH_VID = "awdaskfjdsalkkl";
	private static final String LAST_GUEST_VID = "adjlkefjlsdf";
	private static final String LAST_HUB_UID = "awdaskjjksasfsiojlf";

	/**
	 * Name of the named SharedPreferences file that migrateAccountInfo opens as the second lookup
	 * source, after the activity's own preferences.
	 */
	private static final String SDKV1_SHARED_PREFERENCES = "sdkv1SharedPreferences";

	/**
	 * Both stores are null until migrateAccountInfo assigns them. The getSharedPreference* helpers
	 * dereference them inside try blocks, so calling a helper before migration ends in its catch
	 * branch rather than crashing.
	 */
	private static SharedPreferences snsHubPreferences = null;
	private static SharedPreferences snsHubSharedPreferences = null;

	/**
	 * Built in the constructor from the most recent activity. Every string-path request in this
	 * class goes through it: socialRequest, asyncRequest, showDialog and setPGSAutoLoginWithCB.
	 */
	private Peppermint libPeppermint = null;
	private static final String LOG_TAG = "C2SModule";

	/**
	 * Set by the guest branch of LoginInternal and read later by the worker thread that calls
	 * AuthImpl.login, so its value at the time that thread runs is the one used.
	 */
	Auth.LoginType requestLoginType = null;

	/**
	 * Set to true on entry to LoginInternal; each failure and success path of a login resets it.
	 * While it is true, a new LoginInternal call returns OperationPending at once and starts
	 * nothing.
	 */
	private boolean progressLogin = false;

	/**
	 * HiveActivity must already know a recent activity when this module is constructed, because
	 * Peppermint is built from it here.
	 */
	public C2SModuleSnsHub() {
		libPeppermint = new Peppermint(HiveActivity.INSTANCE.getRecentActivity());
	}

	/**
	 * Picks a zone, initializes Peppermint, then fills social.isAuthorized and
	 * social.autoLoginType. It uses stored properties when they already say the user is
	 * authorized, and a pre-login request otherwise. Every reported outcome is posted to the UI
	 * thread before completionHandler runs.
	 */
	@Override
	public void Initialize(C2SModuleArgument arg, C2SModuleSnsInitCompletionHandler completionHandler) {
		String appId = C2SModuleAppInfo.getInstance().getAppId();
		boolean useStaging = arg.getBoolean("useStaging");

		// Zone codes: 0 by default, 1 when the configured zone is SANDBOX, 2 when useStaging is
		// set. SANDBOX is checked first, so SANDBOX with useStaging true still gives 1.
		int zoneType = 0;

		if (ConfigurationImpl.INSTANCE.getZone() == Configuration.ZoneType.SANDBOX) {
			zoneType = 1;
		} else if (useStaging) {
			zoneType = 2;
		}

		final int res = libPeppermint.initializeEx(appId, zoneType);

		// Runs before res is checked, so the dialog flag is applied even when initializeEx reports
		// failure.
		if (isAuthDialogClear) libPeppermint.setAuthDialogClear();

		// Any non-zero result counts as failure; its code goes into the message, and the method
		// returns without touching the authorization state.
		if (res != 0) {
			HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
				public void run() {
					C2SModuleError e = new C2SModuleError("initialize error("+res+")", C2SModuleError.Code.FailInitialization);
					completionHandler.onComplete(e);
				}
			});
			return;
		} else {
			//check auth login
			JSONObject sendData = new JSONObject();
			final String app_id = ConfigurationImpl.INSTANCE.getAppId();
			final String did = ActiveUser.getDID();
			try {
				sendData.put("appid", app_id);
				sendData.put("did", did);
			} catch (JSONException e) {
				// A JSONException while filling the request ends Initialize with
				// FailConvertToJsonFormat before any authorization state is read.
				e.printStackTrace();
				HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						C2SModuleError e = new C2SModuleError("logincenter prelogin error(prelogin sendData JSONException)", C2SModuleError.Code.FailConvertToJsonFormat);
						completionHandler.onComplete(e);
					}
				});
				return;
			}

			// Reads the stored flag with a "false" default; Boolean.parseBoolean gives false for
			// anything other than "true", ignoring case, so a missing or garbled value takes the
			// pre-login path.
			boolean isAuthorized = Boolean.parseBoolean(Property.Companion.getINSTANCE().getValue(AuthKeys.IS_AUTHORIZED, "false"));
			final String guestSessionKey = Property.Companion.getINSTANCE().getValue(AuthKeys.GUEST_SESSION_KEY);
			final String authSessionKey = Property.Companion.getINSTANCE().getValue(AuthKeys.ACCOUNT_SESSION_KEY);

			if (isAuthorized) {
				// On this path social.isAuthorized is always true, so the final else below always
				// yields "authorized", never "".
				social.isAuthorized = true;

				// Priority is a guest session, then an account session, then the bare authorized
				// flag. With guest key "" and account key "k", autoLoginType becomes "platform".
				if (!TextUtils.isEmpty(guestSessionKey))
					social.autoLoginType = "guest";
				else if (!TextUtils.isEmpty(authSessionKey)) {
					social.autoLoginType = "platform";
				} else {
					social.autoLoginType = social.isAuthorized ? "authorized" : "";
				}

				HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// An empty C2SModuleError is this module's success result.
						C2SModuleError e = new C2SModuleError();
						completionHandler.onComplete(e);
					}
				});

			} else {
				// The pre-login runs on a new thread. Its listener posts the outcome back to the
				// UI thread, so completionHandler is not called on this worker thread.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {

						// 로컬에 저장된 세션이 없거나 해당 세션이 만료된 경우
						AuthImpl.INSTANCE.processLoginTypeForV1(false, null, null, new AuthImpl.PreLoginListener() {
							@Override
							public void onPreLoginFinish(ResultAPI resultApi, JSONObject jsonObject) {
								if (resultApi.getCode() == ResultAPI.Code.Success) {
									try {
										String vid = jsonObject.optString("vid");
										String platform = jsonObject.optString("platform");
										String uid = jsonObject.optString("uid");
										// Authorized only when vid, platform and uid are all
										// non-empty. optString returns "" for a missing key, so a
										// reply without uid counts as not authorized.
										social.isAuthorized = !TextUtils.isEmpty(vid) && !TextUtils.isEmpty(platform) && !TextUtils.isEmpty(uid);

										String guestSession = jsonObject.optString("guestSession");
										String authSession = jsonObject.optString("authSession");
										// Uses the same priority as the stored-property path. A
										// reply with guestSession "" and authSession "s" sets
										// "platform"; a reply with neither session sets
										// "authorized" or "" depending on the check above.
										if (!TextUtils.isEmpty(guestSession)) {
											social.autoLoginType = "guest";
										} else if (!TextUtils.isEmpty(authSession)) {
											social.autoLoginType = "platform";
										} else {
											social.autoLoginType = social.isAuthorized ? "authorized" : "";
										}

										HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												C2SModuleError e = new C2SModuleError();
												completionHandler.onComplete(e);
											}
										});
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									// Any non-success code from the pre-login becomes
									// FailOperation, with ResultAPI's error code in the message.
									HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											C2SModuleError e = new C2SModuleError("logincenter prelogin error(" + resultApi.getErrorCode() + ")", C2SModuleError.Code.FailOperation);
											completionHandler.onComplete(e);
										}
									});
								}
							}
						});
					}
				});
				t.start();
			} // end else(isAuthorized

		}
	}

	/**
	 * Does not start a request. It hands the argument straight to FnPGSCallbackWithJSON and
	 * reports "started" at once.
	 */
	@Override
	protected C2SModuleError PGSLoginProcInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
		FnPGSCallbackWithJSON(arg, null, completionHandler);
		return new C2SModuleError();
	}

	/**
	 * Handles three cases by "service": facebook asks Peppermint for its authorization state;
	 * googlePlayGames resolves a session type from stored tokens or from Peppermint; any other
	 * service returns the current sessionToken.
	 */
	@Override
	protected C2SModuleError SessionInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		String serviceName = arg.getString("service");

		//facebook
		if ("facebook".equals(serviceName)) {
			PeppermintCallback callback = new PeppermintCallback() {
				@Override
				public void run(JSONObject data) {
					FnHubFacebookCallback(data, completionHandler);
				}
			};

			// The reply reaches FnHubFacebookCallback with type "social/is_authorized", which
			// turns its is_authorized value into a boolean result.
			libPeppermint.socialRequest("facebook", "social/is_authorized", null, callback);
		} else if ("googlePlayGames".equals(serviceName)) {

			// Any one of the guest, account or uid tokens skips the Peppermint round-trip entirely
			// and answers from stored state.
			String guestSessionToken = Property.Companion.getINSTANCE().getValue(AuthKeys.GUEST_SESSION_KEY);
			String authSessionToken = Property.Companion.getINSTANCE().getValue(AuthKeys.ACCOUNT_SESSION_KEY);
			String uidSessionToken = Property.Companion.getINSTANCE().getValue(SocialKeys.INSTANCE.getUID_SESSION_TOKEN());

			// Only the presence of each token is logged, never the token text.
			LoggerImpl.INSTANCE.d("SessionInternal guestSessionToken " + !TextUtils.isEmpty(guestSessionToken));
			LoggerImpl.INSTANCE.d("SessionInternal authSessionToken " + !TextUtils.isEmpty(authSessionToken));
			LoggerImpl.INSTANCE.d("SessionInternal uidSessionToken " + !TextUtils.isEmpty(uidSessionToken));

			final C2SModuleArgument delegateArg = new C2SModuleArgument();
			delegateArg.put("service", "googlePlayGames" );

			if (!TextUtils.isEmpty(guestSessionToken) || !TextUtils.isEmpty(authSessionToken) || !TextUtils.isEmpty(uidSessionToken)){

				// A guest token gives "autoGuest"; anything else reaching here gives "autoHive",
				// including the case where only the uid token exists. For example, guest "" and
				// account "a" give "autoHive" with autoLoginType "platform".
				String sessionType = !TextUtils.isEmpty(guestSessionToken) ? "autoGuest" : "autoHive" ;
				if(sessionType.equals("autoGuest")){
					social.autoLoginType = "guest";
				} else if(sessionType.equals("autoHive")){
					social.autoLoginType = "platform";
				}
				delegateArg.put("sessionType", sessionType );
				// The handler runs synchronously inside SessionInternal, before PGS auto login is
				// enabled in PeppermintUtilManager.
				C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);
				PeppermintUtilManager.getInstance().setEnablePGSAutoLogin(true);
				return new C2SModuleError();
			}

			PeppermintCallback callback = new PeppermintCallback() {
				@Override
				public void run(JSONObject data) {

					LoggerImpl.INSTANCE.d("SessionInternal " + data.toString());

					// Stays "none" unless the reply parses and its loginType is "auto_hive".
					String sessionType = "none";

					try {
						// getInt and getString throw JSONException when a key is missing; the
						// catch below swallows it, so sessionType keeps "none". errorCode is only
						// logged.
						int errorCode = data.getInt("error_code");
						String loginType = data.getString("loginType");

						LoggerImpl.INSTANCE.d("SessionInternal error_code " + errorCode);
						LoggerImpl.INSTANCE.d("SessionInternal loginType " + loginType);

						int _loginType = -1;

						// Maps loginType to 0..3, or -1 when the string is not listed. Only 0
						// changes anything: "hive_pgs" becomes 3 and leaves sessionType "none",
						// while "auto_hive" becomes 0 and sets "autoHive" and "platform".
						switch (loginType) {
							case "auto_hive" :
								_loginType = 0;
								break;
							case "auto_guest":
								_loginType = 1;
								break;
							case "hive":
								_loginType = 2;
								break;
							case "hive_pgs":
								_loginType = 3;
								break;
						}

						switch (_loginType) {
							case 0 : {
								sessionType = "autoHive";
								social.autoLoginType = "platform";
								break;
							}
						}

						LoggerImpl.INSTANCE.d("SessionInternal sessionType " + sessionType);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Runs whether or not parsing succeeded, so the caller always gets a
					// sessionType, at worst "none".
					delegateArg.put("sessionType", sessionType );
					C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);
				}
			};
			// A negative return is reported as an error immediately. Otherwise the result arrives
			// only through the callback above.
			int res = libPeppermint.setPGSAutoLoginWithCB(callback);
			if (res < 0) {
				return new C2SModuleError("Google Play Games Session request error(" + res + ")", C2SModuleError.Code.FailOperation);
			}
		} else {
			// Other services depend on sessionToken having been set by an earlier successful
			// login; without one the caller gets NeedLogin and the handler is not run.
			if (sessionToken == null)
				return new C2SModuleError("session token is missing", C2SModuleError.Code.NeedLogin);

			C2SModuleArgument delegateArg = new C2SModuleArgument();
			delegateArg.put("sessionToken", sessionToken);
			C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);
		}
		return new C2SModuleError();
	}

	/**
	 * Only "googleplus" starts a request, and its reply goes to FnHubGoogleplusCallback as
	 * "social/connect". For any other service the method returns an empty error and the handler is
	 * not run.
	 */
	@Override
	protected C2SModuleError ConnectInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		String serviceName = arg.getString("service");

		if ("googleplus".equals(serviceName)) {
			PeppermintCallback callback = new PeppermintCallback() {
				@Override
				public void run(JSONObject data) {
					FnHubGoogleplusCallback(data, completionHandler);
				}
			};

			libPeppermint.socialRequest("googleplus", "social/connect", null, callback);
		}
		return new C2SModuleError();
	}

	/**
	 * Chooses the login mode from "type": "guest" runs AuthImpl.login on a worker thread; "select"
	 * and "customSelect" finish an account choice through selectLoginOnAuthLoginResult; anything
	 * else runs an account login.
	 */
	@Override
	protected C2SModuleError LoginInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		// Reentrancy guard. Every path below that ends a login, successfully or not, must set
		// progressLogin back to false, or later logins stay blocked.
		if (progressLogin)
			return new C2SModuleError("login proceed", C2SModuleError.Code.OperationPending);
		progressLogin = true;

		String type = arg.getString("type");

		if ("guest".equals(type)) {
			JSONObject sendData = new JSONObject();

			// Starts as GUEST and is switched to AUTO below only when both a guest vid and a guest
			// session key are stored.
			requestLoginType = Auth.LoginType.GUEST;

			String accountVid = Property.Companion.getINSTANCE().getValue(AuthKeys.ACCOUNT_VID);
			// Auth 계정이 있으므로 Guest 로그인을 시도할 수 없음
			if (!TextUtils.isEmpty(accountVid)) {
				// The guard is cleared before reporting, so the caller may retry at once. The same
				// error is both passed to the handler and returned.
				progressLogin = false;
				C2SModuleArgument delegateArg = new C2SModuleArgument();
				delegateArg.put("type", "guest");
				C2SModuleError e = new C2SModuleError("logincenter error(need auth login)", C2SModuleError.Code.NeedLogin);
				C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
				return e;
			}
			try {
				String vid = Property.Companion.getINSTANCE().getValue(AuthKeys.GUEST_VID);
				String sessionKey = Property.Companion.getINSTANCE().getValue(AuthKeys.GUEST_SESSION_KEY);

				sendData.put("appid", C2SModuleAppInfo.getInstance().getAppId());
				sendData.put("did", ActiveUser.getDID());

				if (!TextUtils.isEmpty(vid))
					sendData.put("vid", vid);

				if (!TextUtils.isEmpty(sessionKey))
					sendData.put("sessionkey", sessionKey);

				// vid, sessionkey 모두 있어야 자동로그인 시도
				if (!TextUtils.isEmpty(vid) && !TextUtils.isEmpty(sessionKey)) {
					LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleSnsHub Loninternal, guest vid and sessions exist");
					// With vid "v1" and session key "" the request stays GUEST; only when both
					// values are non-empty does it become AUTO.
					requestLoginType = Auth.LoginType.AUTO;
				}

			} catch (JSONException e) {
				e.printStackTrace();

				// The guard is reset, and the handler is given type "guest" so the caller can tell
				// which login failed.
				progressLogin = false;
				C2SModuleArgument delegateArg = new C2SModuleArgument();
				delegateArg.put("type", "guest");
				C2SModuleError ex = new C2SModuleError("logincenter error(guestlogin sendData JSONException)", C2SModuleError.Code.FailOperation);
				C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, ex);
				return ex;
			}

			// AuthImpl.login runs on a new thread, and its listener fires from there. The handler
			// calls below therefore do not run on the UI thread, except for the SnsSession notice
			// posted explicitly.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {

					AuthImpl.INSTANCE.login(requestLoginType, new Auth.AuthLoginListener() {
						@Override
						public void onAuthLogin(ResultAPI resultApi, Auth.LoginType loginType, Auth.Account account, Auth.Account usedAccount) {

							// Not-ready conditions (needs initialization, already in progress,
							// invalid parameter) are reported together as "guestlogin not ready".
							if (resultApi.getErrorCode() == ResultAPI.Companion.getNEED_INITIALIZE() || resultApi.getErrorCode() == ResultAPI.Companion.getIN_PROGRESS() || resultApi.getErrorCode() == ResultAPI.Companion.getINVALID_PARAM()) {

								LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleSnsHub LoginInternal, guest login error response");

								progressLogin = false;
								C2SModuleArgument delegateArg = new C2SModuleArgument();
								delegateArg.put("type", "guest");
								C2SModuleError e = new C2SModuleError("logincenter error(guestlogin not ready)", C2SModuleError.Code.FailOperation);
								C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);


							} else if (resultApi.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {

								LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleSnsHub LoginInternal, guest login success");

								// Stores the access token on the instance. The UI-thread runnable
								// reads this field rather than a copy, so it sees whatever
								// sessionToken holds when it runs.
								sessionToken = account.getAccessToken();

								HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										C2SModuleArgument delegateArg = new C2SModuleArgument();
										delegateArg.put("sessionToken", sessionToken);
										// Tells the module delegate about the new session through
										// the SnsSession result, separately from the login
										// completion handler called below.
										delegate.C2SModuleResult(C2SModuleApi.SnsSession, delegateArg, null);
									}
								});

								progressLogin = false;
								// A successful guest login returns type, the account's vid and the
								// session token to the caller.
								C2SModuleArgument delegateArg = new C2SModuleArgument();
								delegateArg.put("type", "guest");
								delegateArg.put("vid", account.getVid());
								delegateArg.put("sessionToken", sessionToken);

								C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);

							} else if (resultApi.getErrorCode() == ResultAPI.Companion.getINVALID_SESSION()) {

								// Invalid-session and response-fail results carry ResultAPI's
								// error message; network and unlisted codes use fixed texts.
								LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleSnsHub LoginInternal, guest login invalid session");

								progressLogin = false;
								C2SModuleArgument delegateArg = new C2SModuleArgument();
								delegateArg.put("type", "guest");
								C2SModuleError e = new C2SModuleError("logincenter error(guestlogin " + resultApi.getErrorMessage() + ")", C2SModuleError.Code.FailOperation);
								C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);

							} else if (resultApi.getErrorCode() == ResultAPI.Companion.getRESPONSE_FAIL()) {

								LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleSnsHub LoginInternal, guest login response fail");

								progressLogin = false;
								C2SModuleArgument delegateArg = new C2SModuleArgument();
								delegateArg.put("type", "guest");
								C2SModuleError e = new C2SModuleError("logincenter error(guestlogin " + resultApi.getErrorMessage() + ")", C2SModuleError.Code.FailOperation);
								C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);

							} else if (resultApi.getErrorCode() == ResultAPI.Companion.getNETWORK()) {

								LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleSnsHub LoginInternal, guest login network error");

								progressLogin = false;
								C2SModuleArgument delegateArg = new C2SModuleArgument();
								delegateArg.put("type", "guest");
								C2SModuleError e = new C2SModuleError("logincenter error(guestlogin network error)", C2SModuleError.Code.FailOperation);
								C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);

							} else {

								LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleSnsHub LoginInternal, guest login other error");

								progressLogin = false;
								C2SModuleArgument delegateArg = new C2SModuleArgument();
								delegateArg.put("type", "guest");
								C2SModuleError e = new C2SModuleError("logincenter error(guestlogin response nothing)", C2SModuleError.Code.FailOperation);
								C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
							}

						}
					});

				}
			});
			t.start();

		} else {
			if ("select".equals(type)) {
				// Both entries must be C2SModuleArgument objects; the casts throw at once if they
				// are not. They are turned into JSON and then into maps for showLoginSelection.
				final JSONObject currentVidData = ((C2SModuleArgument)arg.getObject("currentVidData")).toJSONObject();
				final JSONObject usedVidData = ((C2SModuleArgument)arg.getObject("usedVidData")).toJSONObject();

				// Runs the selection on a worker thread, and join below blocks the calling thread
				// until showLoginSelection returns. The listener may still fire after that.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						AuthImpl.INSTANCE.showLoginSelection(AuthImpl.INSTANCE.convertJsonToMap(currentVidData), AuthImpl.INSTANCE.convertJsonToMap(usedVidData), new Auth.AuthLoginListener() {
							@Override
							public void onAuthLogin(ResultAPI resultApi, Auth.LoginType loginType, Auth.Account account, Auth.Account usedAccount) {
								selectLoginOnAuthLoginResult(resultApi, loginType, account, usedAccount, completionHandler);
							}
						});
					}
				});
				t.start();

				try {
					t.join();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ("customSelect".equals(type)) {
				// customSelect needs an active selection session in AuthImpl and a non-empty
				// selectVid. Either failure clears the guard and returns InvalidArg synchronously,
				// without running the handler.
				if(!AuthImpl.INSTANCE.selectionSessionCheck()) {
					progressLogin = false;
					C2SModuleError e = new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);
					return e;
				}

				String selectVid = arg.getString("selectVid");
				if (TextUtils.isEmpty(selectVid)) {
					progressLogin = false;
					C2SModuleError e = new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);
					return e;
				}

				Auth.AuthLoginListener loginListener = new Auth.AuthLoginListener() {
					@Override
					public void onAuthLogin(ResultAPI resultApi, Auth.LoginType loginType, Auth.Account account, Auth.Account loginAccount) {
						selectLoginOnAuthLoginResult(resultApi, loginType, account, loginAccount, completionHandler);
					}
				};

				// The caller's method name, as LoggerImpl.getCallMethodName reports it, is passed
				// through to requestUpdate together with the chosen vid.
				String callMethodName = LoggerImpl.getCallMethodName(2);

				AuthImpl.INSTANCE.requestUpdate(selectVid, loginListener, callMethodName);
			} else {
				//auth model
				boolean showGuestLogin = arg.getBoolean("showGuestLogin");
				SocialHiveImpl.INSTANCE.setGuestLoginButton(showGuestLogin);

				// Unlike the guest branch, the account login is called on the current thread, with
				// no worker thread.
				AuthImpl.INSTANCE.login(Auth.LoginType.ACCOUNT, new Auth.AuthLoginListener() {
					@Override
					public void onAuthLogin(ResultAPI resultApi, Auth.LoginType loginType, Auth.Account account, Auth.Account usedAccount) {
						if (resultApi.getErrorCode() == ResultAPI.Companion.getNEED_INITIALIZE() || resultApi.getErrorCode() == ResultAPI.Companion.getIN_PROGRESS() || resultApi.getErrorCode() == ResultAPI.Companion.getINVALID_PARAM()) {
							progressLogin = false;
							C2SModuleArgument delegateArg = new C2SModuleArgument();
							delegateArg.put("type", "guest");
							C2SModuleError e = new C2SModuleError("logincenter error(auth not ready)", C2SModuleError.Code.FailOperation);
							C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
						} else if (resultApi.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
							// A successful login without an access token is reported as success
							// with type "select" and both vids. No sessionToken is stored in this
							// case, so the caller has to finish with a select login.
							if (TextUtils.isEmpty(account.getAccessToken())) {
								progressLogin = false;
								C2SModuleArgument delegateArg = new C2SModuleArgument();
								delegateArg.put("type", "select");
								delegateArg.put("currentVid", account.getVid());
								delegateArg.put("usedVid", usedAccount.getVid());
								C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);
							} else {
								progressLogin = false;
								sessionToken = account.getAccessToken();

								HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										C2SModuleArgument delegateArg = new C2SModuleArgument();
										delegateArg.put("sessionToken", sessionToken);
										delegate.C2SModuleResult(C2SModuleApi.SnsSession, delegateArg, null);
									}
								});

								C2SModuleArgument delegateArg = new C2SModuleArgument();
								delegateArg.put("vid", account.getVid());
								delegateArg.put("uid", account.getUid());
								delegateArg.put("sessionToken", sessionToken);
								// uidSession is read from the "social.session_token" property, the
								// same key that migrateAccountInfo writes.
								delegateArg.put("uidSession", Property.Companion.getINSTANCE().getValue("social.session_token"));
								C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);

								// Runs after the handler, so the caller sees the login result
								// before the PGS player id update starts.
								PeppermintUtilManager.getInstance().pgsPlayerIdUpdate();
							}

						} else if (resultApi.getErrorCode() == ResultAPI.Companion.getINVALID_SESSION()) {
							progressLogin = false;
							C2SModuleArgument delegateArg = new C2SModuleArgument();
							C2SModuleError e = new C2SModuleError("logincenter error(auth " + resultApi.getErrorMessage() + ")", C2SModuleError.Code.FailOperation);
							C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
						} else if (resultApi.getErrorCode() == ResultAPI.Companion.getRESPONSE_FAIL()) {
							progressLogin = false;
							C2SModuleArgument delegateArg = new C2SModuleArgument();
							C2SModuleError e = new C2SModuleError("logincenter error(auth " + resultApi.getErrorMessage() + ")", C2SModuleError.Code.FailOperation);
							C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
						} else if (resultApi.getErrorCode() == ResultAPI.Companion.getNETWORK()) {
							progressLogin = false;
							C2SModuleArgument delegateArg = new C2SModuleArgument();
							C2SModuleError.Code errCode = C2SModuleError.Code.FailOperation;
							String errString = "logincenter error(auth network error)";
							// A network failure with code AuthNetworkErrorGuestLogin becomes
							// NeedGuestLogin with "Need Guest Login."; every other network failure
							// stays FailOperation.
							if (resultApi.getCode() == ResultAPI.Code.AuthNetworkErrorGuestLogin) {
								errCode = C2SModuleError.Code.NeedGuestLogin;
								errString = "Need Guest Login.";
							} else {
								errCode = C2SModuleError.Code.FailOperation;
							}
							C2SModuleError e = new C2SModuleError(errString, errCode);
							C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
						} else {
							progressLogin = false;
							C2SModuleArgument delegateArg = new C2SModuleArgument();
							C2SModuleError e = new C2SModuleError("logincenter error(auth response nothing)", C2SModuleError.Code.FailOperation);
							C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
						}
					}
				});
			}
		}
		return new C2SModuleError();
	}

	/**
	 * Shared result handling for "select" and "customSelect". Success matches the account-login
	 * success path but without uidSession. A failure starts from a message holding the error code
	 * and replaces it by category. RESPONSE_FAIL and NETWORK replace it only for the listed codes,
	 * so RESPONSE_FAIL with any other code keeps "logincenter UpdateUser error(auth <code>)".
	 * Every failure reaches the handler with a null argument.
	 */
	private void selectLoginOnAuthLoginResult(ResultAPI resultApi, Auth.LoginType loginType, Auth.Account account, Auth.Account usedAccount, final C2SModuleCompletionHandler completionHandler) {
		if (resultApi.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
			progressLogin = false;
			sessionToken = account.getAccessToken();
			HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					C2SModuleArgument delegateArg = new C2SModuleArgument();
					delegateArg.put("sessionToken", sessionToken);
					delegate.C2SModuleResult(C2SModuleApi.SnsSession, delegateArg, null);
				}
			});
			C2SModuleArgument delegateArg = new C2SModuleArgument();
			delegateArg.put("vid", account.getVid());
			delegateArg.put("uid", account.getUid());
			delegateArg.put("sessionToken", sessionToken);
			C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);

			PeppermintUtilManager.getInstance().pgsPlayerIdUpdate();
		} else {
			C2SModuleError e = new C2SModuleError("logincenter UpdateUser error(auth "+resultApi.getErrorCode()+")", C2SModuleError.Code.FailOperation);
			if (resultApi.getErrorCode() == ResultAPI.Companion.getNEED_INITIALIZE() || resultApi.getErrorCode() == ResultAPI.Companion.getIN_PROGRESS() || resultApi.getErrorCode() == ResultAPI.Companion.getINVALID_PARAM() || resultApi.getErrorCode() == ResultAPI.Companion.getINVALID_SESSION() || resultApi.getErrorCode() == ResultAPI.Companion.getUNDEFINED()) {
				e = new C2SModuleError("select error("+resultApi.getErrorCode()+")", C2SModuleError.Code.FailOperation);
			} else if (resultApi.getErrorCode() == ResultAPI.Companion.getCANCELED()) {
				e = new C2SModuleError("webView select error(cancel)", C2SModuleError.Code.FailOperation);
			} else if (resultApi.getErrorCode() == ResultAPI.Companion.getRESPONSE_FAIL()) {
				if (resultApi.getCode() == ResultAPI.Code.AuthUserInBlacklist || resultApi.getCode() == ResultAPI.Code.AuthUserInBlacklistActionDefault_DoExit) {
					e = new C2SModuleError("logincenter TryAuthLogin error(auth 2000)", C2SModuleError.Code.FailOperation);
				}
			} else if (resultApi.getErrorCode() == ResultAPI.Companion.getNETWORK()) {
				if (resultApi.getCode() == ResultAPI.Code.AuthNetworkErrorRequestUpdate) {
					e = new C2SModuleError("logincenter UpdateUser error(response nothing)", C2SModuleError.Code.FailOperation);
				}
			}
			progressLogin = false;
			C2SModuleCompletionHandlerList.Run(completionHandler, null, e);
		}
	}

	@Override
	protected C2SModuleError LogoutInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		// Three paths: facebook logs out through Peppermint, type "userExit" uses the user-exit
		// logout, and anything else uses the normal Auth logout. The two Auth paths give the
		// caller's own arg back to the handler.
		String serviceName = arg.getString("service");
		String type = arg.getString("type");

		if ("facebook".equals(serviceName)) {
			PeppermintCallback callback = new PeppermintCallback() {
				@Override
				public void run(JSONObject data) {
					FnHubFacebookCallback(data, completionHandler);
				}
			};

			// The reply reaches FnHubFacebookCallback as "social/logout", which turns its result
			// value into a boolean.
			libPeppermint.socialRequest("facebook", "social/logout", null, callback);
		} else if (!TextUtils.isEmpty(type) && type.equals("userExit")) {
			AuthImpl.INSTANCE.logoutForHiveUserExit(new Auth.AuthLogoutListener() {
				@Override
				public void onAuthLogout(ResultAPI resultApi) {
					// Clears autoLoginType and reports success whatever resultApi holds.
					social.autoLoginType = "";
					C2SModuleCompletionHandlerList.Run(completionHandler, arg, null);
				}
			});
		} else {
			AuthImpl.INSTANCE.logout(new Auth.AuthLogoutListener() {
				@Override
				public void onAuthLogout(ResultAPI resultApi) {
					// NEED_INITIALIZE and IN_PROGRESS have their own messages. Any other failure
					// code is reported as a generic logout error.
					if (resultApi.getErrorCode() == ResultAPI.Companion.getNEED_INITIALIZE()) {
						C2SModuleError e = new C2SModuleError("logincenter logout error(not ready : "+resultApi.getCode()+")", C2SModuleError.Code.FailOperation);
						C2SModuleCompletionHandlerList.Run(completionHandler, arg, e);
					} else if (resultApi.getErrorCode() == ResultAPI.Companion.getIN_PROGRESS()) {
						C2SModuleError e = new C2SModuleError("logincenter logout error(already in progress : "+resultApi.getCode()+")", C2SModuleError.Code.FailOperation);
						C2SModuleCompletionHandlerList.Run(completionHandler, arg, e);
					} else if (resultApi.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
						C2SModuleCompletionHandlerList.Run(completionHandler, arg, null);
					} else {
						C2SModuleError e = new C2SModuleError("logincenter logout error("+resultApi.getErrorMessage()+")", C2SModuleError.Code.FailOperation);
						C2SModuleCompletionHandlerList.Run(completionHandler, arg, e);
					}
				}
			});
		}
		return new C2SModuleError();
	}



	@Override
	protected C2SModuleError UserDeleteInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		
		// signOut results map like logout: not-ready and in-progress get their own messages,
		// success passes the caller's arg back unchanged, and every other code is reported with
		// the network-error text.
		AuthImpl.INSTANCE.signOut(new Auth.AuthLogoutListener() {
			@Override
			public void onAuthLogout(ResultAPI resultApi) {
				if (resultApi.getErrorCode() == ResultAPI.Companion.getNEED_INITIALIZE()) {
					C2SModuleError e = new C2SModuleError("logincenter userDeleteArg error(not ready : "+resultApi.getCode()+")", C2SModuleError.Code.FailOperation);
					C2SModuleCompletionHandlerList.Run(completionHandler, arg, e);
				} else if (resultApi.getErrorCode() == ResultAPI.Companion.getIN_PROGRESS()) {
					C2SModuleError e = new C2SModuleError("logincenter userDeleteArg error(already in progress : "+resultApi.getCode()+")", C2SModuleError.Code.FailOperation);
					C2SModuleCompletionHandlerList.Run(completionHandler, arg, e);
				} else if (resultApi.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
					C2SModuleCompletionHandlerList.Run(completionHandler, arg, null);
				} else {
					C2SModuleError e = new C2SModuleError("[Auth-Common] Network error occured on Login Center SignOut: "+resultApi.getErrorMessage()+")", C2SModuleError.Code.FailOperation);
					C2SModuleCompletionHandlerList.Run(completionHandler, arg, e);
				}
			}
		});
		
		return new C2SModuleError();
	}

	@Override
	protected C2SModuleError UnregisterInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
		// Returns NotSupported synchronously; the handler is never run.
		C2SModuleError e = new C2SModuleError("deprecated", C2SModuleError.Code.NotSupported);
		return e;
	}

	@Override
	protected C2SModuleError UserInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		// The first match wins: a vid or vid array asks SocialHiveImpl for profiles; otherwise
		// facebookId asks for a profile image; type "facebook" asks for the Facebook profile;
		// "message" asks for a notification count; anything else requests the user's
		// notifications.
		Object vid = arg.getObject("vid");
		Object fbid = arg.getObject("facebookId");
		final String serviceName = arg.getString("type");

		final ArrayList<String> vids = new ArrayList<String>();

		if (vid != null) {
			// vid may be an Object[] of Strings or a single String. A non-String element makes the
			// cast throw, and that gives InvalidArg before any request is sent.
			if (vid instanceof Object[]) {
				try {
					Object[] vias = (Object[])vid;
					for(Object vis : vias) {
						String vi = (String) vis ;
						vids.add(vi);
					}
				} catch (Exception e) {
					e.printStackTrace();
					return new C2SModuleError("InvalidArg Exception", C2SModuleError.Code.InvalidArg);
				}
			} else {
				try {
					vids.add((String)vid);
				} catch (Exception e) {
					e.printStackTrace();
					return new C2SModuleError("InvalidArg Exception", C2SModuleError.Code.InvalidArg);
				}
			}

			// Copies the collected vids into an array in the same order for requestUsersInfo.
			String[] rarray = new String[vids.size()] ;
			int tmp = 0;
			for(String v : vids) {
				rarray[tmp] = v ;
				tmp ++ ;
			}

			SocialHiveImpl.INSTANCE.requestUsersInfo(rarray, new SocialHive.ProfileListener() {
					@Override
					public void onProfile(ResultAPI resultApi, ArrayList<SocialHive.ProfileHive> profileHiveList) {
						if (resultApi.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
							C2SModuleArgument delegateArg = new C2SModuleArgument();
							// A null profile list on success runs the handler with no argument and
							// no error; otherwise each profile becomes one "list" entry through
							// ConvertUserInfoToDictionary.
							if (profileHiveList != null) {
								Object[] userInfo = new Object[profileHiveList.size()];
								int t=0;
								for (SocialHive.ProfileHive dic : profileHiveList) {
									C2SModuleArgument info = ConvertUserInfoToDictionary(dic);
									userInfo[t] = info;
									t ++;
								}
								delegateArg.put("list", userInfo);
								C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);
							} else {
								C2SModuleCompletionHandlerList.Run(completionHandler, null, null);
							}
						} else {
							C2SModuleError e = new C2SModuleError("hub error( "+resultApi.getErrorCode()+")",C2SModuleError.Code.FailOperation);
							C2SModuleCompletionHandlerList.Run(completionHandler, null, e);
						}
				}
			});
		} else if (fbid != null) {
			JSONObject sendData = new JSONObject();
			try {
				// The facebookId object goes into the request unchanged as "user_id"; the reply is
				// handled as "social/user_profile_image".
				sendData.put("user_id", fbid);
			} catch (JSONException e) {
				e.printStackTrace();
				return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
			}

			PeppermintCallback callback = new PeppermintCallback() {
				@Override
				public void run(JSONObject data) {
					FnHubFacebookCallback(data, completionHandler);
				}
			};

			int res = libPeppermint.socialRequest("facebook", "social/user_profile_image", sendData, callback);
			if (res < 0) {
				return new C2SModuleError("user profile image error("+res+")", C2SModuleError.Code.FailOperation);
			}
		} else if ("facebook".equals(serviceName)) {
			PeppermintCallback callback = new PeppermintCallback() {
				@Override
				public void run(JSONObject data) {
					FnHubFacebookCallback(data, completionHandler);
				}
			};

			int res = libPeppermint.socialRequest("facebook", "social/request_user_profile", null, callback);
			if (res < 0) {
				return new C2SModuleError("user profile image error("+res+")", C2SModuleError.Code.FailOperation);
			}
		} else if ("message".equals(serviceName)) {
			PeppermintCallback callback = new PeppermintCallback(){

				@Override
				public void run(JSONObject result) {
					FnHubCallbackWithJSON(result, completionHandler);
				}
			};
			// The reply is handled under "message/noticount" in FnHubCallbackWithJSON, which reads
			// messages_count from its data object.
			int res = libPeppermint.asyncRequest("message/noticount", null, callback);
			if (res < 0) {
				return new C2SModuleError("notification error("+res+")", C2SModuleError.Code.FailOperation);
			}
		} else {
			// Guarded by social.vid and social.autoLoginType; when the check fails the method
			// returns NeedLogin and sends nothing.
			if (TextUtils.isEmpty(social.vid) || social.autoLoginType != "platform") {
				return new C2SModuleError("User need HIVE Login.", C2SModuleError.Code.NeedLogin);
			}

			PeppermintCallback callback = new PeppermintCallback(){

				@Override
				public void run(JSONObject result) {
					FnHubCallbackWithJSON(result, completionHandler);
				}
			};
			// The reply is handled under "user/me/notifications": the counts are stored, then the
			// user's own profile is fetched and returned with those counts attached.
			int res = libPeppermint.asyncRequest("user/me/notifications", null, callback);
			if (res < 0) {
				return new C2SModuleError("user error("+res+")", C2SModuleError.Code.FailOperation);
			}
		}
		return new C2SModuleError();
	}

	@Override
	protected C2SModuleError FriendsInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		// A null service uses SocialHiveImpl by "type"; facebook, googleplus and sinaweibo go
		// through Peppermint social requests; any other non-null service sends nothing and returns
		// an empty error.
		String serviceName = arg.getString("service");
		String type = arg.getString("type");

		if (serviceName == null) {
			// A missing type is treated like "all", which asks for every game friend and splits
			// the result into game and other lists.
			if (type == null || "all".equals(type)) {
				SocialHiveImpl.INSTANCE.getFriendsEx(SocialHive.FriendType.ALL_GAME, new SocialHive.ProfileListener(){
					@Override
					public void onProfile(ResultAPI resultApi, ArrayList<SocialHive.ProfileHive> profileHiveList) {
						if (resultApi.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
							if (profileHiveList != null) {
								// "friends" makes convertFriendsDataToDictionary fill both the
								// "game" and "other" arrays; the "friends/other" and
								// "friends/game" cases below fill only one.
								C2SModuleArgument delegateArg = convertFriendsDataToDictionary("friends", profileHiveList);

								C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);
							} else {
								C2SModuleCompletionHandlerList.Run(completionHandler, null, null);
							}
						} else {
							C2SModuleError e = new C2SModuleError("sns friends error( "+resultApi.getErrorCode()+")",C2SModuleError.Code.FailOperation);
							C2SModuleCompletionHandlerList.Run(completionHandler, null, e);
						}
					}
				});
			} else if ("other".equals(type)) {
				SocialHiveImpl.INSTANCE.getFriendsEx(SocialHive.FriendType.OUT_GAME, new SocialHive.ProfileListener() {
					@Override
					public void onProfile(ResultAPI resultApi, ArrayList<SocialHive.ProfileHive> profileHiveList) {
						if (resultApi.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
							if (profileHiveList != null) {
								C2SModuleArgument delegateArg = convertFriendsDataToDictionary("friends/other", profileHiveList);

								C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);
							} else {
								C2SModuleCompletionHandlerList.Run(completionHandler, null, null);
							}
						} else {
							C2SModuleError e = new C2SModuleError("sns friends error( " + resultApi.getErrorCode() + ")", C2SModuleError.Code.FailOperation);
							C2SModuleCompletionHandlerList.Run(completionHandler, null, e);
						}
					}
				});
			} else if ("game".equals(type)) {
				SocialHiveImpl.INSTANCE.getFriendsEx(SocialHive.FriendType.IN_GAME, new SocialHive.ProfileListener(){
					@Override
					public void onProfile(ResultAPI resultApi, ArrayList<SocialHive.ProfileHive> profileHiveList) {
						if (resultApi.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
							if (profileHiveList != null) {
								C2SModuleArgument delegateArg = convertFriendsDataToDictionary("friends/game", profileHiveList);

								C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);
							} else {
								C2SModuleCompletionHandlerList.Run(completionHandler, null, null);
							}
						} else {
							C2SModuleError e = new C2SModuleError("sns friends error( "+resultApi.getErrorCode()+")",C2SModuleError.Code.FailOperation);
							C2SModuleCompletionHandlerList.Run(completionHandler, null, e);
						}
					}
				});
			} else if ("getInvitations".equals(type)) {
				int limit = arg.getInteger("limit");
				// A zero or negative limit becomes 50.
				if (limit <= 0) limit = 50;

				SocialHive.GetFriendsParam param = new SocialHive.GetFriendsParam();
				param.setLimit(limit);
				SocialHiveImpl.INSTANCE.getFriends(SocialHive.FriendType.INVITED, new SocialHive.ProfileListener() {
					@Override
					public void onProfile(ResultAPI resultApi, ArrayList<SocialHive.ProfileHive> profileHiveList) {
						if (resultApi.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {

						}
					}
				});
			} else {
				C2SModuleError e = new C2SModuleError("invalid type", C2SModuleError.Code.InvalidArg);
				return e;
			}
		} else if ("facebook".equals(serviceName) || "googleplus".equals(serviceName) || "sinaweibo".equals(serviceName)) {
			String request_type ;
			JSONObject sendData = null;
			PeppermintCallback callback ;

			if ("receivedInvite".equals(type)) {
				request_type = "social/received_invite";
				int limit = arg.getInteger("limit");
				// For received invites a zero or negative limit becomes 1.
				if (limit <= 0) limit = 1;
				sendData = new JSONObject();
				try {
					sendData.put("limit", limit);
				} catch (JSONException e) {
					e.printStackTrace();
					return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
				}

				callback = new PeppermintCallback() {
					@Override
					public void run(JSONObject data) {
						FnHubFacebookCallback(data, completionHandler);
					}
				};

				int res = libPeppermint.socialRequest(serviceName, request_type, sendData, callback);
				if (res < 0) {
					return new C2SModuleError("received invite error("+res+")", C2SModuleError.Code.FailOperation);
				}

			} else if ("friendsList".equals(type)) {
				// Asks for a user token with the "friends" permission. The reply,
				// "social/request_user_token" in FnHubFacebookCallback, forwards it to
				// "friends/facebook", and that reply is matched to vids in FnHubCallbackWithJSON.
				request_type = "social/request_user_token";
				final JSONArray permissionArray = new JSONArray();
				sendData = new JSONObject();
				try {
					permissionArray.put("friends");
					// The service inside the body is fixed to "facebook", even when serviceName is
					// googleplus or sinaweibo.
					sendData.put("service", "facebook");
					sendData.put("requestPermission", permissionArray);
				} catch (JSONException e) {
					e.printStackTrace();
					return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
				}

				callback = new PeppermintCallback() {
					@Override
					public void run(JSONObject data) {
						FnHubFacebookCallback(data, completionHandler);
					}
				};

				int res = libPeppermint.socialRequest(serviceName, request_type, sendData, callback);
				if (res < 0) {
					return new C2SModuleError("facebook get friends list error("+res+")",C2SModuleError.Code.FailOperation);
				}
			} else {
				// Any other type under an SNS service asks for the invitation list; its reply
				// fills only the "other" array.
				request_type = "social/request_invitation_list";

				PeppermintCallback dataCallback = new PeppermintCallback(){
					@Override
					public void run(JSONObject result) {
						FnHubFacebookCallback(result, completionHandler);
					}
				};

				int res = libPeppermint.socialRequest(serviceName, request_type, null, dataCallback);

				if (res < 0) {
					return new C2SModuleError("friends error("+res+")", C2SModuleError.Code.FailOperation);
				}
			}
		}
		return new C2SModuleError();
	}

	/**
	 * Splits profiles by getGameFriend into two lists, then uses proc_type to decide which arrays
	 * to return. Example: three profiles, two of them game friends. "friends" gives game[2] and
	 * other[1]; "friends/game" gives only game[2]; an unknown proc_type gives an empty argument.
	 */
	private C2SModuleArgument convertFriendsDataToDictionary(String proc_type, ArrayList<SocialHive.ProfileHive> profileHiveList) {
		LinkedList<C2SModuleArgument> gameFriendList = new LinkedList<C2SModuleArgument>();
		LinkedList<C2SModuleArgument> otherFriendList = new LinkedList<C2SModuleArgument>();
		LinkedList<C2SModuleArgument> friendList = null;

		for (int i = 0; i < profileHiveList.size(); ++i) {
			friendList = profileHiveList.get(i).getGameFriend() ? gameFriendList : otherFriendList;

			C2SModuleArgument friend = new C2SModuleArgument();

			friend.put("vid", profileHiveList.get(i).getVid());
			friend.put("uid", profileHiveList.get(i).getUid());
			friend.put("nickName", profileHiveList.get(i).getIdentifier());
			friend.put("alias", profileHiveList.get(i).getUserName());
			friend.put("facebookId", profileHiveList.get(i).getFacebookId());
			friend.put("profileImageURL", profileHiveList.get(i).getProfileImageUrl());
			friend.put("country", profileHiveList.get(i).getCountry());
			// All flags start false, and at most one of isHive, isFacebook, isGame or isContact
			// becomes true from the relation route. Any other route leaves them all false, and
			// messageBlocked is always false.
			friend.put("messageBlocked", false);
			friend.put("isFacebook", false);
			friend.put("isHive", false);
			friend.put("isGame", false);
			friend.put("isContact", false);

			if (profileHiveList.get(i).getRelationRoute() == SocialHive.HiveRelationRoute.HIVE){
				friend.put("isHive", true);
			} else if (profileHiveList.get(i).getRelationRoute() == SocialHive.HiveRelationRoute.FACEBOOK) {
				friend.put("isFacebook", true);
			} else if (profileHiveList.get(i).getRelationRoute() == SocialHive.HiveRelationRoute.GAME) {
				friend.put("isGame", true);
			} else if (profileHiveList.get(i).getRelationRoute() == SocialHive.HiveRelationRoute.CONTACT) {
				friend.put("isContact", true);
			}

			friendList.add(friend);
		}

		//make return object
		C2SModuleArgument obj = new C2SModuleArgument();

		if (proc_type.equals("friends")) {
			obj.put("game", gameFriendList.toArray(new Object[gameFriendList.size()]));
			obj.put("other", otherFriendList.toArray(new Object[otherFriendList.size()]));
		}
		else if (proc_type.equals("friends/other")) {
			obj.put("other", otherFriendList.toArray(new Object[otherFriendList.size()]));
		}
		else if (proc_type.equals("friends/game")) {
			obj.put("game", gameFriendList.toArray(new Object[gameFriendList.size()]));
		}
		return obj;
	}

	@Override
	protected C2SModuleError MessageInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		// Without vid or uid this sends an SNS invitation, or for facebook opens an invite dialog,
		// through Peppermint. With either one it sends a message through
		// SocialHiveImpl.sendMessageEx.
		Object vid = arg.getObject("vid");
		final Object uid = arg.getObject("uid");
		String fbid = arg.getString("facebookId");
		String gpid = arg.getString("googleplusId");
		String weiboId = arg.getString("sinaweiboId");
		String serviceName = arg.getString("service");
		String type = arg.getString("type");

		boolean invite = arg.getBoolean("invite");
		boolean linkShare = arg.getBoolean("linkShare");
		String linkShareUrl = arg.getString("linkShareURL");

		if (vid == null && uid == null) {
			if (fbid != null || gpid != null || weiboId != null) {
				int sns_count = 0;
				String message = null;
				JSONObject sendData = null;

				String request_type = null;
				PeppermintCallback callback = null;
				String sns_type = null;

				// Exactly one SNS id is allowed. Giving, for example, both facebookId and
				// googleplusId fails with "service detection" before anything is sent.
				if (fbid	 != null)	sns_count++;
				if (gpid     != null)	sns_count++;
				if (weiboId != null)	sns_count++;
				if (sns_count > 1) {
					C2SModuleError e = new C2SModuleError("service detection", C2SModuleError.Code.InvalidArg);
					return e;
				}

				// A message is required for every SNS invitation; without one the method returns
				// InvalidArg synchronously.
				message = arg.getString("message");
				if (message == null) {
					C2SModuleError e = new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
					return e;
				}

				sendData = new JSONObject();

				if (fbid != null) {
					request_type = "social/send_app_invitation";
					callback= new PeppermintCallback() {
						@Override
						public void run(JSONObject data) {
							FnHubFacebookCallback(data, completionHandler);
						}
					};
					sns_type = "facebook";
				} else {
					request_type = "social/send_app_invitation";
					callback = new PeppermintCallback() {
						@Override
						public void run(JSONObject data) {
							FnHubFacebookCallback(data, completionHandler);
						}
					};
					if (gpid != null) {
						// fbid is reused to hold the chosen id for whichever service was picked,
						// so the "to" field below works for all three.
						fbid = gpid;
						sns_type = "googleplus";
					} else {
						fbid = weiboId;
						sns_type = "sinaweibo";
					}
				}

				if (((Object) fbid) instanceof Object[]) {
					String iidsTmp = "";
					boolean first = true;
					for (Object iid : ((Object[]) (Object) fbid)) {
						if (!first)    iidsTmp += ",";
						iidsTmp += iid;
						if (first) first = false;
					}
					fbid = iidsTmp;
				}

				try {
					sendData.put("message", message);
					sendData.put("to", fbid);
				} catch (JSONException e1) {
					e1.printStackTrace();
					return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
				}

				// sns_type picks the service, and all three use "social/send_app_invitation",
				// whose reply returns the receivers under "facebookId".
				int res = libPeppermint.socialRequest(sns_type, request_type, sendData, callback);
				if (res < 0) {
					return new C2SModuleError("message write error("+res+")", C2SModuleError.Code.FailOperation);
				}

			} else if ("facebook".equals(serviceName)) {
				// For facebook without ids, only type "inviteDialog" is accepted; it needs a
				// message and opens "social/invite_dialog".
				if (!"inviteDialog".equals(type)) {
					C2SModuleError e = new C2SModuleError("invalid argument (service:facebook)", C2SModuleError.Code.InvalidArg);
					return e;
				}
				String message = arg.getString("message");
				if (message == null) {
					C2SModuleError e = new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
					return e;
				}
				JSONObject sendData = new JSONObject();

				try {
					sendData.put("message", message);
				} catch (JSONException e) {
					e.printStackTrace();
					return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
				}

				PeppermintCallback callback = new PeppermintCallback() {
					@Override
					public void run(JSONObject data) {
						FnHubFacebookCallback(data, completionHandler);
					}
				};

				int ret = libPeppermint.socialRequest("facebook", "social/invite_dialog", sendData, callback);
				if (ret < 0) {
					return new C2SModuleError("invite dialog call error("+ret+")", C2SModuleError.Code.FailOperation);
				}
			} else {
				C2SModuleError e = new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
				return e;
			}
		} else {
			String message = arg.getString("message");

			// The "0" check applies only when both vid and uid are given; a lone "0" is passed on
			// as it is.
			if (vid != null && uid != null) {
				if (vid.equals("0") && uid.equals("0")) {
					C2SModuleError e = new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
					return e;
				}
			}

			if (message == null) {
				C2SModuleError e = new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
				return e;
			}

			// linkShare needs a non-empty linkShareURL, even when invite is also set and the link
			// will not be appended.
			if (linkShare && TextUtils.isEmpty(linkShareUrl)) {
				C2SModuleError e = new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
				return e;
			}

			SocialHive.MessageContent mcontent = new SocialHive.MessageContent();


			if (linkShare && !invite) {
				message = message + "\n<a href='c2shub://openbrowser?url=" + linkShareUrl + "'>" + linkShareUrl + "</a>";
				mcontent.setMessage(message);
			} else {
				mcontent.setMessage(message);
			}

			if (vid != null) {
				String vids;
				// An array is joined with commas by adding "," after each element and cutting off
				// the last one: ["a","b"] becomes "a,b". An empty array makes substring(0, -1)
				// throw, which is reported as InvalidArg.
				if (vid instanceof Object[]) {
					try {
						String vidsTmp = "";
						for (Object vi : (Object[])vid) vidsTmp += (String) vi + ",";
						vids = vidsTmp.substring(0, vidsTmp.length()-1);
					} catch (Exception e) {
						e.printStackTrace();
						return new C2SModuleError("logincenter message error(InvalidArg Exception 1)", C2SModuleError.Code.InvalidArg);
					}
				} else {
					vids = (String)vid;
				}
				mcontent.setVid(vids);
			}
			if (uid != null) {
				String uids;
				if (uid instanceof Object[]) {
					try {
						String uidsTmp = "";
						for (Object ui : (Object[])uid) uidsTmp += (String) ui + ",";
						uids = uidsTmp.substring(0, uidsTmp.length()-1);
					} catch (Exception e) {
						e.printStackTrace();
						return new C2SModuleError("logincenter message error(InvalidArg Exception 2)", C2SModuleError.Code.InvalidArg);
					}
				} else {
					uids = (String)uid;
				}
				mcontent.setUid(uids);
			}

			String imageUrl = arg.getString("imageURL");
			if (!TextUtils.isEmpty(imageUrl)) {
				mcontent.setImageUrl(imageUrl);
			}

			String tImageUrl = arg.getString("thumbnailURL");
			if (!TextUtils.isEmpty(tImageUrl)) {
				mcontent.setThumbnailUrl(tImageUrl);
			}

			boolean usePush = arg.getBoolean("usePush");
			mcontent.setUsePush(usePush);
			boolean inviteTmp = arg.getBoolean("invite");
			mcontent.setInvite(inviteTmp);

			// The listener turns the comma-separated uid list from the reply into arrays. A
			// negative return code is also reported through the handler, while the method still
			// returns an empty error.
			int code = SocialHiveImpl.INSTANCE.sendMessageEx(mcontent, new SocialHive.SendMessageListenerEx() {
				@Override
				public void onSendMessage(ResultAPI resultApi, JSONObject jsonObject) {
					if (resultApi.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
						if (jsonObject != null) {
							if (jsonObject.has("uid") && !TextUtils.isEmpty(jsonObject.optString("uid"))) {

								// Each uid is looked up with getVidFromUidWithMap, and a "0"
								// result is dropped, so vid can be shorter than uid and the
								// positions need not match. Example: "u1,u2" with u1→"v1" and
								// u2→"0" gives uid [u1,u2] and vid [v1].
								String[] uids = jsonObject.optString("uid").split(",");
								ArrayList<String> vids = new ArrayList<String>();
								for (int i = 0 ; i < uids.length ; i++) {
									if (!SocialHiveImpl.INSTANCE.getVidFromUidWithMap(uids[i]).equals("0")) {
										vids.add(SocialHiveImpl.INSTANCE.getVidFromUidWithMap(uids[i]));
									}
								}
								String[] vidarr = new String[0];
								if (vids.size() > 0) {
									vidarr = vids.toArray(new String[vids.size()]);
								}

								C2SModuleArgument delegateArg = new C2SModuleArgument();
								delegateArg.put("uid", uids);
								delegateArg.put("vid", vidarr);
								C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);
							} else {
								C2SModuleError e = new C2SModuleError("uid is empty in response", C2SModuleError.Code.FailOperation);
								C2SModuleCompletionHandlerList.Run(completionHandler, null, e);
							}
						} else {
							C2SModuleError e = new C2SModuleError("response is empty", C2SModuleError.Code.FailOperation);
							C2SModuleCompletionHandlerList.Run(completionHandler, null, e);
						}
					} else {
						C2SModuleError e = new C2SModuleError("message write error(" + resultApi.getErrorCode() + ")", C2SModuleError.Code.FailOperation);
						C2SModuleCompletionHandlerList.Run(completionHandler, null, e);
					}
				}
			});

			if (code < 0) {
				C2SModuleError e = new C2SModuleError("message write error(" + code + ")", C2SModuleError.Code.FailOperation);
				C2SModuleCompletionHandlerList.Run(completionHandler, null, e);
			}
		}
		return new C2SModuleError();
	}

	@Override
	protected C2SModuleError PostInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		// First checks the fields each service needs. For sinaweibo with an image it uploads the
		// image and continues in the upload callback; every other case goes straight to
		// PostInternalNext.
		final String message = arg.getString("message");
		String serviceName = arg.getString("service");
		String title = arg.getString("title");
		String image = arg.getString("image");
		String appLinkUrl = arg.getString("appLinkURL");

		if ("googleplus".equals(serviceName)) {
			if (message == null) {
				C2SModuleError e = new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
				return e;
			}
		} else if ("sinaweibo".equals(serviceName)) {
			// sinaweibo needs title, image, appLinkURL and message; googleplus needs only message;
			// facebook needs only appLinkURL.
			if (title == null || image == null || appLinkUrl == null || message == null) {
				C2SModuleError e = new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
				return e;
			}
		} else if ("facebook".equals(serviceName)) {
			if (appLinkUrl == null) {
				C2SModuleError e = new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
				return e;
			}
		}

		if ("sinaweibo".equals(serviceName)) {
			Object imageObject = arg.getObject("image");
			String image_base64 = null;
			if (imageObject != null) {
				// The image may be a Bitmap, compressed to PNG (PNG ignores the quality argument),
				// raw bytes, which are Base64-encoded, or a String used as it is. Any other type
				// gives InvalidArg.
				if (imageObject instanceof Bitmap) {
					Bitmap bitmap = (Bitmap)imageObject;
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
					byte[] byteArray = stream.toByteArray();

					image_base64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
				} else if (imageObject instanceof byte[]) {
					image_base64 = Base64.encodeToString((byte[])imageObject, Base64.DEFAULT);
				} else if (imageObject instanceof String) {
					image_base64 = (String)imageObject;
				} else {
					C2SModuleError e = new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
					return e;
				}

				if (image_base64 != null) {
					JSONObject sendData = new JSONObject();
					try {
						sendData.put("image", image_base64);
					} catch (JSONException e1) {
						e1.printStackTrace();
						return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
					}

					// Carries the original argument and handler through the upload callback. The
					// "upload/image_with_json" branch needs both to post with the returned img_url
					// as imageURL.
					final C2SModuleSnsImageUploadParameter param = new C2SModuleSnsImageUploadParameter();
					param.arg = arg;
					param.completionHandler = completionHandler;

					PeppermintCallback callback = new PeppermintCallback() {
						@Override
						public void run(JSONObject data) {
							FnHubCallbackWithJSON(data, param);
						}
					};
					int res = libPeppermint.asyncRequest("upload/image_with_json", sendData, callback);
					if (res < 0) {
						return new C2SModuleError("post error("+res+")", C2SModuleError.Code.FailOperation);
					}
					// Returns here so the post is not sent twice; PostInternalNext runs only after
					// the upload reply arrives.
					return new C2SModuleError();
				}
			}
		}

		return PostInternalNext(arg, completionHandler);
	}

	/**
	 * Builds the final post. SNS services use "social/share_app_activity", each with its own body
	 * fields; anything else writes to "wall/write" with text and optional video_link and picture.
	 */
	private C2SModuleError PostInternalNext(final C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {

		final String message = arg.getString("message");
		String serviceName = arg.getString("service");

		if ("facebook".equals(serviceName) || "googleplus".equals(serviceName) || "sinaweibo".equals(serviceName)) {
			JSONObject sendData = new JSONObject();
			try {
				if ("googleplus".equals(serviceName)) {
					sendData.put("text", message);
				} else if ("facebook".equals(serviceName)) {
					sendData.put("link", arg.getString("appLinkURL"));
				} else {
					sendData.put("name", arg.getString("title"));
					sendData.put("description", message);
					// After an image upload, imageURL holds the uploaded img_url, because the
					// callback copied the argument and replaced "image" with it.
					sendData.put("picture", arg.getString("imageURL"));
					sendData.put("link", arg.getString("appLinkURL"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
			}

			PeppermintCallback callback = new PeppermintCallback() {
				@Override
				public void run(JSONObject data) {
					FnHubFacebookCallback(data, completionHandler);
				}
			};

			int res = libPeppermint.socialRequest(serviceName, "social/share_app_activity", sendData, callback);
			if (res < 0) {
				return new C2SModuleError("post error("+res+")", C2SModuleError.Code.FailOperation);
			}
		} else {
			String videoUrl = arg.getString("videoURL");
			String imageUrl = arg.getString("imageURL");

			JSONObject sendData = new JSONObject();
			try {
				sendData.put("text", message);
				if (videoUrl	!= null)	sendData.put("video_link", videoUrl);
				if (imageUrl	!= null)	sendData.put("picture", imageUrl);
			} catch (JSONException e) {
				e.printStackTrace();
				return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
			}

			PeppermintCallback callback = new PeppermintCallback(){
				@Override
				public void run(JSONObject result) {
					FnHubCallbackWithJSON(result, completionHandler);
				}
			};
			int res = libPeppermint.asyncRequest("wall/write", sendData, callback);
			if (res < 0) {
				return new C2SModuleError("post error("+res+")", C2SModuleError.Code.FailOperation);
			}
		}
		return new C2SModuleError();
	}

	// for dialog
	private boolean progressShow = false;
	@Override
	protected C2SModuleError ShowInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		String type = arg.getString("type");
		String targetUid = arg.getString("uid");

		if (type == null) {
			C2SModuleError e = new C2SModuleError("invalid type", C2SModuleError.Code.InvalidArg);
			return e;
		}
		if (progressShow) {
			C2SModuleError e = new C2SModuleError("show proceed", C2SModuleError.Code.OperationPending);
			return e;
		}

		// A message dialog with a target uid turns into a path: uid "123" gives
		// "message/view/123".
		if ("message".equals(type) && !TextUtils.isEmpty(targetUid)) {
			type = "message/view/"+targetUid;
		}

		progressShow = true;
		int errcode = -1;
		String queryData = "";

		try {
			queryData = arg.getString("queryData");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// "chatbot" uses a separate Peppermint call that takes additionalInfo, with "" when it is
		// missing, instead of queryData.
		if (type.equals("chatbot")) {
			String additionalInfo = arg.getString("additionalInfo");
			if (additionalInfo == null)
				additionalInfo = "";
			errcode = libPeppermint.showDialogForChatbot(additionalInfo, new PeppermintCallback() {
				@Override
				public void run(JSONObject data) {
					FnHubDialogCallback(data, completionHandler);
				}
			});
		} else {
			errcode = libPeppermint.showDialog(type, queryData, new PeppermintCallback() {
				@Override
				public void run(JSONObject data) {
					FnHubDialogCallback(data, completionHandler);
				}
			});
		}
		if (errcode < 0) {
			progressShow = false;
			C2SModuleError e = new C2SModuleError("show dialog error("+errcode+")", C2SModuleError.Code.FailOperation);
			return e;
		}

		return new C2SModuleError();
	}

	@Override
	protected C2SModuleError SaveDataInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		// Both data and hash are required. The reply, "savedata/upload", gives the caller only the
		// error state, with no argument.
		String data = arg.getString("data");
		String hash = arg.getString("hash");
		if (data == null || hash == null) {
			return new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);
		}

		JSONObject sendData = new JSONObject();
		try {
			sendData.put("data", data);
			sendData.put("hash", hash);
		} catch (JSONException e) {
			e.printStackTrace();
			return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
		}

		int res = libPeppermint.asyncRequest("savedata/upload", sendData, new PeppermintCallback() {
			@Override
			public void run(JSONObject data) {
				FnHubCallbackWithJSON(data, completionHandler);
			}
		});

		if (res < 0) {
			return new C2SModuleError("save data error("+res+")", C2SModuleError.Code.FailOperation);
		}

		return new C2SModuleError();
	}

	@Override
	protected C2SModuleError LoadDataInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		// The reply is handled as "savedata/download", which returns data and hash, or "retry" as
		// OperationPending when the server asks for a retry.
		int res = libPeppermint.asyncRequest("savedata/download", null, new PeppermintCallback() {
			@Override
			public void run(JSONObject data) {
				FnHubCallbackWithJSON(data, completionHandler);
			}
		});

		if (res < 0) {
			return new C2SModuleError("load data error("+res+")", C2SModuleError.Code.FailOperation);
		}

		return new C2SModuleError();
	}

	/**
	 * Marks the given argument with isPGSLogin false, changing it in place, and completes the
	 * pending SocialInitialize handler with it. data is not read.
	 */
	private void FnPGSCallbackWithJSON(C2SModuleArgument arg, JSONObject data, Object param) {
		C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;

		arg.put("isPGSLogin", false);

		C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialInitialize, arg, null);
	}

	/**
	 * Dispatches Peppermint replies by "type". A non-zero error_code becomes a FailOperation error
	 * that each branch passes on. param's real type depends on the request: a completion handler,
	 * the image-upload holder, or the init completion handler for "device/registered".
	 */
	private void FnHubCallbackWithJSON(JSONObject data, Object param) {
		LogE(data.toString());

		C2SModuleArgument arg = null;
		C2SModuleError e = null;

		try {
			arg = new C2SModuleArgument(data);
		} catch (JSONException ex) {
			ex.printStackTrace();
			e = new C2SModuleError("JSONException", C2SModuleError.Code.InvalidJsonFormat);
		}

		String type = arg.getString("type");
		int errorCode = arg.getInteger("error_code");
		if (errorCode != 0) {
			e = new C2SModuleError("hub error("+errorCode+")", C2SModuleError.Code.FailOperation);
		}

		// "guest/create" chains into a "guest/auth" request with the returned guest_uid and reuses
		// the same param, so that reply comes back here as well.
		if ("guest/create".equals(type)) {
			C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
			if (e != null) {
				progressLogin = false;
				C2SModuleArgument delegateArg = new C2SModuleArgument();
				delegateArg.put("type", "guest");
				C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
				return;
			}

			String guestUid = arg.getString("guest_uid");

			JSONObject sendData = new JSONObject();
			try {
				sendData.put("guest_uid", guestUid);
			} catch (JSONException ex) {
				ex.printStackTrace();
				progressLogin = false;
				C2SModuleArgument delegateArg = new C2SModuleArgument();
				delegateArg.put("type", "guest");
				C2SModuleError ex2 = new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
				C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, ex2);
				return;
			}

			PeppermintCallback callback = new PeppermintCallback() {
				@Override
				public void run(JSONObject data) {
					FnHubCallbackWithJSON(data, param);
				}
			};

			int res = libPeppermint.asyncRequest("guest/auth", sendData, callback);
			if (res < 0) {
				progressLogin = false;
				C2SModuleArgument delegateArg = new C2SModuleArgument();
				delegateArg.put("type", "guest");
				C2SModuleError ex2 = new C2SModuleError("fail guest auth", C2SModuleError.Code.FailOperation);
				C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, ex2);
				return;
			}
		} else if ("guest/auth".equals(type)) {
			C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;

			// The guard is cleared before any outcome is reported, so the caller may start another
			// login from the handler.
			progressLogin = false;
			if (e != null) {
				C2SModuleArgument delegateArg = new C2SModuleArgument();
				delegateArg.put("type", "guest");
				C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
			} else {
				// A reply with is_auth false still reports a vid, but alongside an Unknown error.
				boolean isAuth = arg.getBoolean("is_auth");
				if (!isAuth) {
					e = new C2SModuleError("is auth:false", C2SModuleError.Code.Unknown);
				}

				C2SModuleArgument delegateArg = new C2SModuleArgument();
				delegateArg.put("type", "guest");
				delegateArg.put("vid", new Auth.Account().getVid());
				C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
			}
		} else if ("auth".equals(type)) {
			LoggerImpl.INSTANCE.i(LOG_TAG, "not support (auth)");
		} else if ("logout".equals(type)) {
			LoggerImpl.INSTANCE.i(LOG_TAG, "not support (logout)");
		} else if ("user/me/notifications".equals(type)) {
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;

			if (e != null) {
				C2SModuleCompletionHandlerList.Run(completionHandler, null, e);
			} else {
				// Stored in inherited fields so later "user/me" replies can attach the same
				// counts.
				newMessageCount = arg.getInteger("new_messages");
				newFriendCount = arg.getInteger("new_friend_count");
				newRequestCount = arg.getInteger("new_friend_request");

				SocialHiveImpl.INSTANCE.getMyProfileEx(new SocialHive.ProfileListener() {
					@Override
					public void onProfile(ResultAPI resultApi, ArrayList<SocialHive.ProfileHive> profileHiveList) {
						if (resultApi.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
							// Only the first profile is used; the counts stored above are added to
							// it.
							if (profileHiveList != null && profileHiveList.get(0) != null) {

								C2SModuleArgument delegateArg = new C2SModuleArgument();
								Object[] userInfoArray = new Object[1];
								C2SModuleArgument userInfo = ConvertUserInfoToDictionary(profileHiveList.get(0));

								userInfo.put("newMessageCount", newMessageCount);
								userInfo.put("newFriendCount", newFriendCount);
								userInfo.put("newRequestCount", newRequestCount);
								userInfoArray[0] = userInfo;
								delegateArg.put("list", userInfoArray);

								C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);
							} else {
								C2SModuleCompletionHandlerList.Run(completionHandler, null, null);
							}
						} else {
							C2SModuleError e = new C2SModuleError("hub error( "+resultApi.getErrorCode()+")",C2SModuleError.Code.FailOperation);
							C2SModuleCompletionHandlerList.Run(completionHandler, null, e);
						}
					}
				});
			}
		} else if ("user/me".equals(type) || "users".equals(type) || "user".equals(type) || (!TextUtils.isEmpty(type)&&type.startsWith("user/"))) {
			C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
			C2SModuleArgument delegateArg = null;
			if (e != null) {
				C2SModuleCompletionHandlerList.Run(completionHandler, null, e);
			} else {
				Object[] user_list = (Object[])arg.getObject("user_list");

				delegateArg = new C2SModuleArgument();

				// Locks vid2uid while reading uid2vid, the same lock the "friends/facebook" branch
				// holds while writing both maps.
				synchronized (vid2uid) {
					if ( user_list != null ) {
						Object[] userInfo = new Object[user_list.length];

						int i = 0;
						for (Object info : user_list) {
							C2SModuleArgument info2 = (C2SModuleArgument)info;
							C2SModuleArgument friendMap = ConvertUserInfoToDictionary(info2);

							String vid = uid2vid.get(friendMap.get("uid"));
							// Users whose uid has no known vid leave their slot null, so positions
							// still match user_list. Three users with the middle one unknown give
							// [info, null, info].
							if (!TextUtils.isEmpty(vid)) {
								friendMap.put("vid", vid);
								userInfo[i] = friendMap;
							}
							i++;
						}
						delegateArg.put("list", userInfo);
					} else {
						Object[] userInfo = new Object[1];
						C2SModuleArgument info = ConvertUserInfoToDictionary(arg);
						// Only "user/me" gets the counts saved from the notifications reply.
						if("user/me".equals(type)){
							info.put("newMessageCount", newMessageCount);
							info.put("newFriendCount", newFriendCount);
							info.put("newRequestCount", newRequestCount);
						}
						String vid = uid2vid.get(info.get("uid"));
						info.put("vid", vid);
						userInfo[0] = info;
						delegateArg.put("list", userInfo);
					}
				}

				C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
			}
		} else if ("friends".equals(type) || "friends/other".equals(type) || "friends/game".equals(type)) {
			LoggerImpl.INSTANCE.i(LOG_TAG, "not support (friends, friends/other, friends/game)");
		} else if ("guest/acquire_uid".equals(type)) {
			LoggerImpl.INSTANCE.i(LOG_TAG, "not support (guest/acquire_uid)");
		} else if ("guest/bind".equals(type)) {
			LoggerImpl.INSTANCE.i(LOG_TAG, "not support (guest/bind)");
		} else if ("message/write".equals(type)) {
			C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
			if (e != null) {
				C2SModuleCompletionHandlerList.Run(completionHandler, null, e);
			} else {
				Object uids = arg.getObject("uid");

				if (uids == null) {
					e = new C2SModuleError("vid or uid is missing", C2SModuleError.Code.FailOperation);
					C2SModuleCompletionHandlerList.Run(completionHandler, null, e);
				} else {
					// Splits the comma-separated uid string and maps each uid through uid2vid.
					// "u1,u2,u3" with only u2 known gives three uids and one vid.
					StringTokenizer st = new StringTokenizer((String)uids, ",");
					String[] uid_array = new String[st.countTokens()];
					ArrayList<String> vidList = new ArrayList<String>();

					int i = 0;
					while (st.hasMoreElements()) {
						String vid = null;
						String uid = st.nextToken();
						uid_array[i++] = uid;

						vid = uid2vid.get(uid);

						if (!TextUtils.isEmpty(vid)) vidList.add(vid);
					}

					String[] vid_array = new String[vidList.size()];
					for (i = 0; i < vid_array.length; ++i) {
						vid_array[i] = vidList.get(i);
					}

					boolean isArray = (uids instanceof Object[]);

					C2SModuleArgument delegateArg = new C2SModuleArgument();
					delegateArg.put("uid", uid_array);
					delegateArg.put("vid", vid_array);

					C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
				}
			}
		} else if ("wall/write".equals(type) || "wall/write_by_user".equals(type)) {
			C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
			C2SModuleCompletionHandlerList.Run(completionHandler, null, e);
		} else if ("upload/image_with_json".equals(type)) {
			C2SModuleSnsImageUploadParameter param_ = (C2SModuleSnsImageUploadParameter)param;
			C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param_.completionHandler;

			if (e != null) {
				C2SModuleCompletionHandlerList.Run(completionHandler, null, e);
			} else {
				String url = arg.getString("img_url");

				// Works on a copy of the original argument, with "image" replaced by the uploaded
				// "imageURL", then posts it directly.
				C2SModuleArgument sendArg = new C2SModuleArgument((C2SModuleArgument)param_.arg);
				sendArg.remove("image");
				sendArg.put("imageURL", url);

				PostInternalNext(sendArg, completionHandler);
			}
		} else if ("device/registered".equals(type)) {
			// Sets social.isAuthorized from is_registered, or false on error, and completes the
			// init handler that was passed in as param.
			if (e != null) {
				social.isAuthorized = false;
			} else {
				social.isAuthorized = arg.getBoolean("is_registered");
			}

			C2SModuleSnsInitCompletionHandler completionHandler = (C2SModuleSnsInitCompletionHandler) param;
			completionHandler.onComplete(e);
		} else if ("savedata/upload".equals(type)) {
			C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
			C2SModuleCompletionHandlerList.Run(completionHandler, null, e);
		} else if ("savedata/download".equals(type)) {
			C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;

			if (e == null) {
				// retry_required turns into an OperationPending "retry" error. Otherwise missing
				// data or hash become "" before they are returned.
				boolean retry = arg.getBoolean("retry_required");
				if (!retry) {
					String saveData = arg.getString("data");
					String hash = arg.getString("hash");

					if (saveData == null)   saveData = "";
					if (hash == null)   hash = "";

					C2SModuleArgument delegateArg = new C2SModuleArgument();
					delegateArg.putData("data", saveData);
					delegateArg.putData("hash", hash);

					C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);
					return;
				} else {
					e = new C2SModuleError("retry", C2SModuleError.Code.OperationPending);
				}
			}
			C2SModuleCompletionHandlerList.Run(completionHandler, null, e);
		} else if ("message/get_invitations".equals(type)) {
			C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
			C2SModuleArgument delegateArg;
			if (e != null) {
				delegateArg = new C2SModuleArgument();
				delegateArg.put("type", "getInvitations");
				C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
			} else {
				// Starts as an empty array, so a failed cast still leaves "messages" set.
				Object[] messages = new Object[0];

				try {
					messages = (Object[])arg.getObject("messages");
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				delegateArg = new C2SModuleArgument();
				delegateArg.put("type", "getInvitations");
				delegateArg.put("messages", messages);
				C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
			}
		} else if ("message/noticount".equals(type)) {
			C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
			C2SModuleArgument delegateArg;
			if (e != null) {
				delegateArg = new C2SModuleArgument();
				delegateArg.put("type", "message");
				C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
			} else {
				try {
					// Any failure here, including a wrong type or a missing messages_count, is
					// reported as "messages data is null."
					C2SModuleArgument messageData = (C2SModuleArgument)arg.getObject("data");
					JSONObject json = messageData.toJSONObject();

					if (json != null) {
						int messageCount = json.getInt("messages_count");
						delegateArg = new C2SModuleArgument();
						delegateArg.put("type", "message");
						delegateArg.put("messageCount", messageCount);
						C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
					} else {
						e = new C2SModuleError("messages data is null.", C2SModuleError.Code.FailOperation);
						C2SModuleCompletionHandlerList.Run(completionHandler, null, e);
					}
				} catch (Exception ex) {
					e = new C2SModuleError("messages data is null.", C2SModuleError.Code.FailOperation);
					C2SModuleCompletionHandlerList.Run(completionHandler, null, e);
				}
			}
		} else if ("friends/facebook".equals(type)) {
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
			C2SModuleArgument delegateArg;
			if (e != null) {
				delegateArg = new C2SModuleArgument();
				delegateArg.put("service", "facebook");
				delegateArg.put("type", "friendsList");
				C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
			} else {
				final ArrayList<String> uids = new ArrayList<String>();
				// Collects the Facebook uids in reply order and passes them to getUidFromVid.
				// vidList is read index by index as the vid for the uid at the same position.
				final Object[] dataObjs = (Object[])arg.getObject("data");
				int count = dataObjs.length;
				for (int i = 0 ; i < count ; ++i) {
					C2SModuleArgument dataObj = ((C2SModuleArgument)dataObjs[i]);
					String key = dataObj.getString("uid");
					uids.add(key);
				}
				SocialHiveImpl.INSTANCE.getUidFromVid(uids, new SocialHive.GetVidListener() {
					@Override
					public void onComplete(ResultAPI resultApi, ArrayList<String> vidList) {
						if (resultApi.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
							LinkedList<C2SModuleArgument> infoList = new LinkedList<C2SModuleArgument>();
							// Both maps are updated under the vid2uid lock. Any exception, for
							// example vidList being shorter than uids, ends with an error and no
							// list.
							synchronized (vid2uid){
								try {
									for (int i = 0; i < uids.size(); i++) {
										String uid = uids.get(i);
										String vid = vidList.get(i);

										uid2vid.put(uid, vid);
										vid2uid.put(vid, uid);
									}

									for (int i = 0; i < dataObjs.length; i++) {
										C2SModuleArgument dataObj = ((C2SModuleArgument) dataObjs[i]);
										C2SModuleArgument info;

										String uid = dataObj.getString("uid");
										String vid = uid2vid.get(uid);
										String name = dataObj.getString("name");
										String picture = dataObj.getString("picture");
										// A uid without a known vid is reported with vid "0", and
										// a missing name or picture becomes "".
										if (TextUtils.isEmpty(vid)) vid = "0";

										String app_scoped_id = dataObj.getString("app_scoped_id");

										info = new C2SModuleArgument();
										info.put("vid", vid);
										info.put("uid", uid);

										if (TextUtils.isEmpty(name))    name = "";
										if (TextUtils.isEmpty(picture)) picture = "";

										info.put("fbUserName", name);
										info.put("fbProfileImageURL", picture);
										info.put("appScopedId", app_scoped_id);
										infoList.add(info);
									}
								} catch (Exception e) {
									C2SModuleError err = new C2SModuleError("logincenter friends getvid error("+resultApi.getErrorCode()+")", C2SModuleError.Code.FailOperation);
									C2SModuleCompletionHandlerList.Run(completionHandler, null, err);
									return;
								}
							}
							C2SModuleArgument delegateArg = new C2SModuleArgument();
							delegateArg.put("service", "facebook");
							delegateArg.put("type", "friendsList");
							delegateArg.put("list", infoList.toArray(new Object[infoList.size()]));
							C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);
						} else {
							C2SModuleError err = new C2SModuleError("logincenter friends getvid error("+resultApi.getErrorCode()+")", C2SModuleError.Code.FailOperation);
							C2SModuleCompletionHandlerList.Run(completionHandler, null, err);
						}
					}
				});
			}
		}
	}

	/**
	 * Handles googleplus replies. error_code 2004 becomes CancelOperation, and any other non-zero
	 * code becomes FailOperation with error_msg attached.
	 */
	private void FnHubGoogleplusCallback(JSONObject data, Object param) {
		LogE(data.toString());

		C2SModuleArgument arg = null;
		C2SModuleError e = null;

		try {
			arg = new C2SModuleArgument(data);
		} catch (JSONException ex) {
			ex.printStackTrace();
			e = new C2SModuleError("JSONException", C2SModuleError.Code.InvalidJsonFormat);
		}

		String serviceName = arg.getString("service");
		String type = arg.getString("type");
		int errorCode = arg.getInteger("error_code");
		String errorMsg = arg.getString("error_msg");

		if (errorCode != 0) {
			if (2004 == errorCode) {
				e = new C2SModuleError("hub error("+errorCode+"), " + errorMsg, C2SModuleError.Code.CancelOperation);
			} else {
				e = new C2SModuleError("hub error("+errorCode+"), " + errorMsg, C2SModuleError.Code.FailOperation);
			}
		}

		if ("social/connect".equals(type)) {
			C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;

			// error_code 1300 starts C2SModuleSns.PGSLoginProc with a null argument instead of
			// running the handler, so the caller gets no connect result here.
			if(errorCode == 1300) {
				C2SModuleSns.PGSLoginProc((C2SModuleArgument) null);
			}else {
				if (e != null) {
					C2SModuleArgument delegateArg = new C2SModuleArgument();
					delegateArg.put("service", serviceName);
					delegateArg.put("type", "connect");
					C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
				} else {
					C2SModuleArgument delegateArg = new C2SModuleArgument();
					delegateArg.put("service", serviceName);
					delegateArg.put("type", "connect");

					C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
				}
			}
		}
	}

	/**
	 * Handles Peppermint social replies for all SNS services by "type". Each branch returns the
	 * service name, plus the fields for that request, together with any error built from
	 * error_code.
	 */
	private void FnHubFacebookCallback(JSONObject data, Object param) {
		C2SModuleError e = null;
		C2SModuleArgument arg = null;
		LogE(data.toString());

		try {
			arg = new C2SModuleArgument(data);
		} catch (JSONException ex) {
			ex.printStackTrace();
			e = new C2SModuleError("JSONException", C2SModuleError.Code.InvalidJsonFormat);
		}

		String serviceName = arg.getString("service");
		String type = arg.getString("type");
		int errorCode = arg.getInteger("error_code");
		String errorMsg = arg.getString("error_msg");

		if (errorCode != 0) {
			if (3000 == errorCode) { // user canceled
				e = new C2SModuleError("hub error("+errorCode+"), " + errorMsg, C2SModuleError.Code.CancelOperation);
			} else {
				e = new C2SModuleError("hub error("+errorCode+"), " + errorMsg, C2SModuleError.Code.FailOperation);
			}
		}

		if ("social/request_invitation_list".equals(type)) {
			C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
			C2SModuleArgument delegateArg;
			if (e != null) {
				delegateArg = new C2SModuleArgument();
				delegateArg.put("service", serviceName);
				// On error, "other" and "game" are empty arguments rather than arrays. On success
				// "game" stays an empty argument and "other" is an array of friends.
				delegateArg.put("other", new C2SModuleArgument());
				delegateArg.put("game", new C2SModuleArgument());
				C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
			} else {
				Object[] users = (Object[])arg.getObject("users");

				LinkedList<C2SModuleArgument> friendsList = new LinkedList<C2SModuleArgument>();
				C2SModuleArgument data1;
				for (int i = 0 ; i < users.length ; ++i) {
					C2SModuleArgument user = (C2SModuleArgument)users[i];

					data1 = new C2SModuleArgument();
					data1.put("facebookId", user.getString("uid"));
					data1.put("nickName",   user.getString("name"));

					// country is added only when the reply has one; the other fields are always
					// set, possibly to null.
					if (user.getString("country") != null) data1.put("country",  user.getString("country"));

					data1.put("profileImageURL",   user.getString("picture"));
					friendsList.add(data1);
				}

				delegateArg = new C2SModuleArgument();
				delegateArg.put("game", new C2SModuleArgument());
				delegateArg.put("other", friendsList.toArray(new Object[friendsList.size()]));
				delegateArg.put("service", serviceName);

				C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
			}
		} else if ("social/send_app_invitation".equals(type) || "social/invite_dialog".equals(type)) {
			C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
			C2SModuleArgument delegateArg;
			if (e != null) {
				delegateArg = new C2SModuleArgument();
				delegateArg.put("service", serviceName);
				C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
			} else {
				Object[] receivers = new Object[0];

				try {
					receivers = (Object[])arg.getObject("receivers");
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				delegateArg = new C2SModuleArgument();
				delegateArg.put("service", serviceName);
				// Receivers go under "facebookId" for every service, including googleplus and
				// sinaweibo.
				delegateArg.put("facebookId", receivers);
				C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
			}
		} else if ("social/received_invite".equals(type)) {
			C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
			C2SModuleArgument delegateArg;
			if (e != null) {
				delegateArg = new C2SModuleArgument();
				delegateArg.put("service", serviceName);
				delegateArg.put("type", "receivedInvite");
				C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
			} else {
				delegateArg = new C2SModuleArgument();
				delegateArg.put("receivedInvite", arg.getObject("data"));
				delegateArg.put("service", serviceName);
				delegateArg.put("type", "receivedInvite");

				C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
			}
		} else if ("social/user_profile_image".equals(type)) {
			C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
			C2SModuleArgument delegateArg;
			if (e != null) {
				delegateArg = new C2SModuleArgument();
				delegateArg.put("service", serviceName);
				C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
			} else {
				delegateArg = new C2SModuleArgument();
				delegateArg.put("url", arg.getObject("url"));
				delegateArg.put("service", serviceName);

				C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
			}
		} else if ("social/request_user_profile".equals(type)) {
			C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
			C2SModuleArgument delegateArg;
			if (e != null) {
				delegateArg = new C2SModuleArgument();
				delegateArg.put("service", serviceName);
				C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
			} else {
				delegateArg = new C2SModuleArgument();
				try {
					// Reads from the raw JSON reply, not the converted argument. gender, language
					// and country are always JSONObject.NULL, and username, second_email and about
					// are "".
					delegateArg.put("uid", data.get("uid"));

					if (data.has("email") && !TextUtils.isEmpty(data.getString("email"))) {
						delegateArg.put("e-mail", data.getString("email"));
					} else {
						delegateArg.put("e-mail", "");
					}

					if (data.has("username") && !TextUtils.isEmpty(data.getString("username"))) {
						delegateArg.put("screen_name", data.getString("username"));
					} else {
						delegateArg.put("screen_name", "");
					}

					delegateArg.put("gender",   JSONObject.NULL);
					delegateArg.put("language",   JSONObject.NULL);
					delegateArg.put("country",   JSONObject.NULL);
					delegateArg.put("username",  "");
					delegateArg.put("second_email", "");
					delegateArg.put("about",   "");
					delegateArg.put("service",   serviceName);
				} catch (JSONException e1) {
					e1.printStackTrace();
					e = new C2SModuleError("request user profile error", C2SModuleError.Code.FailOperation);
				}
				C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
			}
		} else if ("social/logout".equals(type)) {
			C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
			C2SModuleArgument delegateArg;
			if (e != null) {
				delegateArg = new C2SModuleArgument();
				delegateArg.put("service", serviceName);
				C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
			} else {
				delegateArg = new C2SModuleArgument();
				delegateArg.put("service", serviceName);

				try {
					// result 1 means true, and anything else false. A missing result throws
					// JSONException, which turns into an error while the argument still carries
					// the service.
					if (data.getInt("result") == 1) {
						delegateArg.putData("result", true);
					} else {
						delegateArg.putData("result", false);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
					e = new C2SModuleError("facebook request error. (logout)", C2SModuleError.Code.FailOperation);
				}
				C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
			}
		} else if ("social/is_authorized".equals(type)) {
			C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
			C2SModuleArgument delegateArg;
			if (e != null) {
				delegateArg = new C2SModuleArgument();
				delegateArg.put("service", serviceName);
				C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
			} else {
				delegateArg = new C2SModuleArgument();
				delegateArg.put("service", serviceName);

				try {
					// is_authorized 1 means true, and any other value false. A missing key becomes
					// an "authorized" error.
					if (data.getInt("is_authorized") == 1) {
						delegateArg.putData("isAuthorized", true);
					} else {
						delegateArg.putData("isAuthorized", false);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
					e = new C2SModuleError("facebook request error. (authorized)", C2SModuleError.Code.FailOperation);
				}
				C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
			}
		} else if ("social/share_app_activity".equals(type)) {
			C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
			C2SModuleArgument delegateArg;
			if (e != null) {
				delegateArg = new C2SModuleArgument();
				delegateArg.put("service", serviceName);
				C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
			} else {
				delegateArg = new C2SModuleArgument();
				delegateArg.put("service", serviceName);

				C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
			}
		} else if ("social/request_user_token".equals(type)){
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
			C2SModuleArgument delegateArg;
			if (e != null) {
				delegateArg = new C2SModuleArgument();
				delegateArg.put("service", serviceName);
				delegateArg.put("type", "friendsList");
				C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
			} else {
				PeppermintCallback callback = new PeppermintCallback() {
					@Override
					public void run(JSONObject data) {
						FnHubCallbackWithJSON(data, completionHandler);
					}
				};

				// The whole token reply becomes the body of "friends/facebook"; its answer goes to
				// FnHubCallbackWithJSON with the same handler.
				int res = libPeppermint.asyncRequest("friends/facebook", data, callback);
				if (res < 0) {
					e = new C2SModuleError("friends/facebook asyncRequest error("+res+")", C2SModuleError.Code.FailOperation);
					delegateArg = new C2SModuleArgument();
					delegateArg.put("service", serviceName);
					delegateArg.put("type", "friendsList");
					C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
				}
			}
		}
	}

	/**
	 * Clears progressShow before anything else so a new dialog can open. Null or unparseable data
	 * reaches the handler as a null argument, with no error in any case.
	 */
	private void FnHubDialogCallback(JSONObject data, Object param) {
		progressShow = false;
		C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
		C2SModuleArgument resultArgument = null;
		if (data != null) {
			try {
				resultArgument = new C2SModuleArgument(data);
			} catch (Exception e) {

			}
		}
		C2SModuleCompletionHandlerList.Run(completionHandler, resultArgument, null);
	}

	/**
	 * Runs once, guarded by the "account.migration" property. It opens both preference stores and
	 * copies each value it finds into Property and the HiveLifecycle account. Guest values are
	 * handled after account values, so when both exist the guest session and guest vid end up in
	 * the account.
	 */
	public static void migrateAccountInfo() {
		LoggerImpl.INSTANCE.i(LOG_TAG,"migrateAccountInfo");

		String isMigrated = Property.Companion.getINSTANCE().getValue("account.migration", "");

		if (TextUtils.isEmpty(isMigrated)) {
			LoggerImpl.INSTANCE.i(LOG_TAG, "migrateAccountInfo, load data");

			snsHubPreferences = HiveActivity.INSTANCE.getRecentActivity().getPreferences(Context.MODE_PRIVATE);
			snsHubSharedPreferences = HiveActivity.INSTANCE.getRecentActivity().getSharedPreferences(SDKV1_SHARED_PREFERENCES, Context.MODE_PRIVATE);

			String hubAuthSessionToken = getSharedPreferenceStringData(LAST_AUTH_SESSION_TOKEN);
			String hubGuestSessionToken = getSharedPreferenceStringData(LAST_GUEST_SESSION_TOKEN);
			boolean hubAuthRequestFlag = getSharedPreferenceBooleanData("akfiekslfkeifjalgr");
			String hubAuthVid = getSharedPreferenceStringData(LAST_AUTH_VID);
			String hubGuestVid = getSharedPreferenceStringData(LAST_GUEST_VID);
			String hubUid = getSharedPreferenceStringData(LAST_HUB_UID);
			String hubSessionToken = getSharedPreferenceStringData(LAST_HUB_SESSION_TOKEN);

			if (!TextUtils.isEmpty(hubAuthSessionToken)) {
				Property.Companion.getINSTANCE().setValue("auth.account_session_key", hubAuthSessionToken, Property.PropertySaveOption.SaveEmptyString);
				HiveLifecycle.INSTANCE.getAccount().setAccessToken(hubAuthSessionToken);
				LoggerImpl.INSTANCE.i(LOG_TAG, "migrateAccountInfo, check Hive vid session");
			}
			if (!TextUtils.isEmpty(hubGuestSessionToken)) {
				Property.Companion.getINSTANCE().setValue("auth.guest_session_key", hubGuestSessionToken, Property.PropertySaveOption.SaveEmptyString);
				HiveLifecycle.INSTANCE.getAccount().setAccessToken(hubGuestSessionToken);
				LoggerImpl.INSTANCE.i(LOG_TAG, "migrateAccountInfo, check Guest vid session");
			}
			if (!TextUtils.isEmpty(hubAuthVid)) {
				Property.Companion.getINSTANCE().setValue("auth.auth_vid", hubAuthVid, Property.PropertySaveOption.SaveEmptyString);
				HiveLifecycle.INSTANCE.getAccount().setVid(hubAuthVid);
				LoggerImpl.INSTANCE.i(LOG_TAG, "migrateAccountInfo, check Hive vid");
			}
			if (!TextUtils.isEmpty(hubGuestVid)) {
				Property.Companion.getINSTANCE().setValue("auth.guest_vid", hubGuestVid, Property.PropertySaveOption.SaveEmptyString);
				HiveLifecycle.INSTANCE.getAccount().setVid(hubGuestVid);
				LoggerImpl.INSTANCE.i(LOG_TAG, "migrateAccountInfo, check Guest vid");
			}
			if (!TextUtils.isEmpty(hubUid)) {
				Property.Companion.getINSTANCE().setValue("social.uid", hubUid, Property.PropertySaveOption.SaveEmptyString);
				HiveLifecycle.INSTANCE.getAccount().setUid(hubUid);
				LoggerImpl.INSTANCE.i(LOG_TAG, "migrateAccountInfo, check uid");
			}
			if (!TextUtils.isEmpty(hubSessionToken)) {
				Property.Companion.getINSTANCE().setValue("social.session_token", hubSessionToken, Property.PropertySaveOption.SaveEmptyString);
				HiveLifecycle.INSTANCE.getAccount().setUidSession(hubSessionToken);
				LoggerImpl.INSTANCE.i(LOG_TAG, "migrateAccountInfo, check uid session");
			}
			// Marks migration as done even when no stored value was found, so a second call does
			// nothing.
			Property.Companion.getINSTANCE().setValue("account.migration", "true", Property.PropertySaveOption.SaveEmptyString);

			LoggerImpl.INSTANCE.i(LOG_TAG, "migrateAccountInfo, done");
		} else {
			LoggerImpl.INSTANCE.i(LOG_TAG, "migrateAccountInfo, already done");
		}
	}

	/**
	 * Looks in the activity preferences first, then the named store; empty strings count as
	 * absent. Any exception, such as the stores not yet being opened, is logged and gives null.
	 * Only the key is logged, never the value.
	 */
	private static String getSharedPreferenceStringData(String key) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "getSharedPreferenceStringData");

		if (TextUtils.isEmpty(key)) {
			LoggerImpl.INSTANCE.i(LOG_TAG, "getSharedPreferenceStringData, key is empty");
			return null;
		}

		String returnStringData = null;

		try {
			if (!TextUtils.isEmpty(snsHubPreferences.getString(key, null))) {
				returnStringData = snsHubPreferences.getString(key, null);
			} else if (!TextUtils.isEmpty(snsHubSharedPreferences.getString(key, null))) {
				returnStringData =  snsHubSharedPreferences.getString(key, null);
			}
		} catch (Exception e) {
			LoggerImpl.INSTANCE.i(LOG_TAG, "getSharedPreferenceStringData, exception : " + e.toString());
		}

		if (!TextUtils.isEmpty(returnStringData))	LoggerImpl.INSTANCE.i(LOG_TAG, "getSharedPreferenceStringData, key : " + key + ", value found");

		return returnStringData;
	}

	private static boolean getSharedPreferenceBooleanData(String key) {
		if (TextUtils.isEmpty(key)) {
			return false;
		}

		try {
			if (snsHubPreferences.getBoolean(key, false) != snsHubSharedPreferences.getBoolean(key, false)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	private static int getSharedPreferenceIntData(String key) {
		if (TextUtils.isEmpty(key)) {
			return -1;
		}

		try {
			if (snsHubPreferences.getInt(key, -1) != -1) {
				return snsHubPreferences.getInt(key, -1);
			} else if (snsHubSharedPreferences.getInt(key, -1) != -1) {
				return snsHubSharedPreferences.getInt(key, -1);
			} else {
				return -1;
			}
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * e-mail and gender are added only when the profile has them; vid and uid come straight from
	 * the profile.
	 */
	private C2SModuleArgument ConvertUserInfoToDictionary(SocialHive.ProfileHive profile) {
		C2SModuleArgument info = new C2SModuleArgument();
		info.put("vid", profile.getVid());
		info.put("uid", profile.getUid());
		info.put("nickName", profile.getIdentifier());
		info.put("alias", profile.getUserName());
		info.put("profileImageURL", profile.getProfileImageUrl());
		info.put("country", profile.getCountry());
		info.put("comment", profile.getComment());

		String email = profile.getEmail();
		String gender = profile.getGender();
		if (email != null) info.put("e-mail", email);
		if (gender != null) info.put("gender", gender);

		return info;
	}

	/**
	 * Maps raw reply fields to the names callers expect: id to nickName, name to alias, picture to
	 * profileImageURL. vid is not set here; callers add it from uid2vid.
	 */
	private C2SModuleArgument ConvertUserInfoToDictionary(C2SModuleArgument dic) {
		C2SModuleArgument info = new C2SModuleArgument();
		info.put("uid", dic.getObject("uid"));
		info.put("nickName", dic.getObject("id"));
		info.put("alias", dic.getObject("name"));
		info.put("profileImageURL", dic.getObject("picture"));
		info.put("country", dic.getObject("country"));
		info.put("comment", dic.getObject("comment"));

		String str = dic.getString("birthday");
		if( str != null ) info.put("birthDay", str);

		str = dic.getString("fbid");
		if( str != null ) info.put("facebookId", str);
		str = dic.getString("email");
		if( str != null ) info.put("e-mail", str);
		str = dic.getString("gender");
		if( str != null ) info.put("gender", str);

		return info;
	}

	private C2SModuleNetwork.ResponseLoginData convertResponseUpdateDataToResponseLoginData(C2SModuleNetwork.ResponseUpdateData param) {
		C2SModuleNetwork.ResponseLoginData responseData = new C2SModuleNetwork.ResponseLoginData();
		responseData.errno = param.errno;
		responseData.vid = param.vid;
		responseData.sessionkey = param.sessionkey;
		responseData.block_title = param.block_title;
		responseData.block_message = param.block_message;
		responseData.block_button = param.block_button;
		responseData.block_action = param.block_action;
		responseData.block_customerLink = param.block_customerLink;
		responseData.block_customerButton = param.block_customerButton;
		return responseData;
	}

	/**
	 * Writes at error level and only when isShowLog is set, so reply dumps stay out of the log
	 * otherwise.
	 */
	private void LogE(String str) {
		if (isShowLog) {
			Log.e(TAG, str);
		}
	}

	/**
	 * Return the preference key names used for guest data, not the stored values.
	 */
	public static String getGuestVidSessionKey() {
		return LAST_GUEST_SESSION_TOKEN;
	}

	public static String getGuestVidKey() {
		return LAST_GUEST_VID;
	}

	/**
	 * These lifecycle overrides do no work in this module.
	 */
	@Override
	public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onDestroyInternal() {
	}

	@Override
	public void onNewIntentInternal(Intent intent) {
	}

	@Override
	public void onPauseInternal() {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

	@Override
	public void onRestartInternal() {
	}

	@Override
	public void onResumeInternal() {
	}

	@Override
	public void onStartInternal() {
	}

	@Override
	public void onStopInternal() {
	}

	@Override
	public void onWindowFocusChangedInternal(boolean hasFocus) {
	}

	/**
	 * Holder passed as the Peppermint callback param for image uploads. Both fields are Object and
	 * are cast back in the "upload/image_with_json" branch.
	 */
	private class C2SModuleSnsImageUploadParameter {
		public Object arg;
		public Object completionHandler;
	}

}

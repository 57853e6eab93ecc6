/*
 * Wraps the SocialHiveImpl and SocialHive singletons in a callback-style API. Each public call
 * logs its name and forwards the request with an anonymous listener. That listener logs the result
 * through PeppermintUtilManager and then passes a JSONObject to the caller's PeppermintCallback.
 * Several listeners first fill in type, error_code and error_msg, so callers see those keys on
 * closed dialogs and incomplete async responses. After a successful auth, a guest bind or a
 * guest/auth async request, the listener also starts engagement setup or a PGS player id update on
 * the util manager. Most state is static (activity, appId, gameIndex, callEngagementReady), so
 * every Peppermint instance shares it.
 */
package com.daldavel.peppermint;

import android.app.Activity;

import com.daldavel.peppermint.util.PeppermintUtilManager;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.social.SocialHiveImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class Peppermint {
    private static final String LOG_TAG = "Peppermint";

    /**
     * Static, so passing an Activity to the constructor replaces the value seen by every instance.
     */
    private static Activity activity = null;

    /**
     * Static and set by initializeEx; gameIndex is stored as the string "0000" whatever int the
     * caller passes.
     */
    private static String appId;
    private static String gameIndex;

    /**
     * Static latch: the first successful socialRequest sets it to true, and later successes then
     * skip setEngagementForHiveScheme. Nothing in this class resets it.
     */
    private static boolean callEngagementReady = false;

    /**
     * Per-instance, unlike the other fields; setAuthDialogClear sets it to true and nothing here
     * sets it back to false.
     */
    public boolean isAuthDialogClear = false;

    /**
    * default constructor
    */
    public Peppermint() {
    }

    /**
    * default constructor
    * @param activity Activity - current running activity
    */
    public Peppermint(Activity activity) {
        // Writes the static field through this, so the Activity given to the most recently
        // constructed instance is the one stored for all.
        this.activity = activity;
    }

    /**
    * change logging option
    * @param enable boolean - true mean set loggable, false mean unloggable
    */
    public static void setLogged(boolean enable) {
        //not supported
        LoggerImpl.INSTANCE.i(LOG_TAG, "setLogged");
    }

    /**
    * initialize Peppermint object
    * @param appId String - set application id
    * @param gameIndex int - set game index(not supported in this version)
    * @return int
    */
    public synchronized int initializeEx(String appId, int gameIndex) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "initializeEx");

        this.appId = appId;
        // The gameIndex argument is ignored; the fixed index "0000" is stored and passed on, with
        // 0 as the third argument.
        this.gameIndex = "0000";

        SocialHiveImpl.INSTANCE.peppermintInitialize(appId, Peppermint.gameIndex, 0);

        // Returns 0 whatever peppermintInitialize does.
        return 0;
    }

    /**
    * authorization process for login
    * @param callback PeppermintCallback - it will be called after auth process completely finished
    * @return int
    */
    public synchronized int auth(final PeppermintCallback callback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "auth");

        // Returns authHub's value directly, and the outcome arrives later in the listener. No
        // request object is passed here, unlike authWithParam.
        return SocialHiveImpl.INSTANCE.authHub(
                    SocialHiveImpl.AuthLoginWebviewType.HIVE,
                    null,
                    new SocialHive.ShowPeppermintDialogListener() {
                        @Override
                        public void onPeppermintDialog(ResultAPI result, JSONObject data) {
                            PeppermintUtilManager.getInstance().showLogWithJsonData(result, "auth", data);
                            // The callback runs before the success hooks, so engagement setup and
                            // the player id update for this login have not happened yet when it
                            // fires. data is passed through unchanged, even if null.
                            callback.run(data);

                            // Only ResultAPI.Code.Success triggers the follow-up; any other code
                            // just delivers data to the callback.
                            if (result.getCode() == ResultAPI.Code.Success) {
                                PeppermintUtilManager.getInstance().setEngagementForHiveScheme();
                                PeppermintUtilManager.getInstance().pgsPlayerIdUpdate();
                            }
                        }
                    });
    }

    /**
    * authorization process for login
    * @param request JSONObject - json data for login
    * @param callback PeppermintCallback - it will be called after auth process completely finished
    * @return int
    */
    public synchronized int authWithParam(JSONObject request, final PeppermintCallback callback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "authWithParam");

        //default showGuestLogin to false when not given
        try {
            // A null request skips the default and reaches authHub as null. The key is only added
            // when absent, so an explicit true or false from the caller is kept; e.g. {} becomes
            // {"showGuestLogin":false}. put modifies the caller's JSONObject itself.
            if (request != null) {
                if(!request.has("showGuestLogin") == true) {
                    request.put("showGuestLogin", false);
                }
            }
        } catch (Exception e) {
            // If adding the default fails, the failure is only logged and the request is still
            // sent as it stands.
            LoggerImpl.INSTANCE.i(LOG_TAG, "authWithParam json exception : " + e.toString());
        }

        return SocialHiveImpl.INSTANCE.authHub(
                    SocialHiveImpl.AuthLoginWebviewType.HIVE,
                    request,
                    new SocialHive.ShowPeppermintDialogListener() {
                        @Override
                        public void onPeppermintDialog(ResultAPI result, JSONObject data) {
                            // Logged under the same "auth" label as auth(), so log lines from both
                            // entry points look the same.
                            PeppermintUtilManager.getInstance().showLogWithJsonData(result, "auth", data);
                            callback.run(data);

                            if (result.getCode() == ResultAPI.Code.Success) {
                                PeppermintUtilManager.getInstance().setEngagementForHiveScheme();
                                PeppermintUtilManager.getInstance().pgsPlayerIdUpdate();
                            }
                        }
                    });
    }

    public synchronized int auth(String method, final PeppermintCallback callback) {
        return 0;
    }

    /**
    * authorization process for login using google play signin
    * @param callback PeppermintCallback - it will be called after auth process completely finished
    * @return int
    */
    public synchronized int authByPGS(final PeppermintCallback callback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "authByPGS");

        // A non-null session type means a session already exists, and PGS sign-up is then refused
        // without reaching authHub.
        String sessionKey = PeppermintUtilManager.getInstance().getPeppermintSessionType();

        if (sessionKey != null) {
            LoggerImpl.INSTANCE.i(LOG_TAG, sessionKey + " key is already exist");
            String errorMsg = "Session is already exist.(" + sessionKey + ")";
            // The callback goes to failResponseForPGS with code 2402 and a message naming the
            // existing session type. The method returns 0 rather than an authHub result.
            PeppermintUtilManager.getInstance().failResponseForPGS("pgs/signup", 2402, errorMsg, callback);
            return 0;
        }

        // Same flow as auth() but with the PGS webview type; results are logged under
        // "pgs/signup".
        return SocialHiveImpl.INSTANCE.authHub(
                SocialHiveImpl.AuthLoginWebviewType.PGS,
                null,
                new SocialHive.ShowPeppermintDialogListener() {
                    @Override
                    public void onPeppermintDialog(ResultAPI result, JSONObject data) {
                        PeppermintUtilManager.getInstance().showLogWithJsonData(result, "pgs/signup", data);
                        callback.run(data);

                        if (result.getCode() == ResultAPI.Code.Success) {
                            PeppermintUtilManager.getInstance().setEngagementForHiveScheme();
                            PeppermintUtilManager.getInstance().pgsPlayerIdUpdate();
                        }
                    }
                });
    }

    /**
    * unauthorization process for login
    * @param callback PeppermintCallback - it will be called after logout process completely finished
    * @return int
    */
    public synchronized int logout(final PeppermintCallback callback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "logout");

        // Unlike the auth paths, a logout result triggers no follow-up hooks, and the data,
        // possibly null, goes straight to the callback.
        return SocialHiveImpl.INSTANCE.logoutHub(
                    new SocialHive.ShowPeppermintDialogListener() {
                        @Override
                        public void onPeppermintDialog(ResultAPI result, JSONObject data) {
                            PeppermintUtilManager.getInstance().showLogWithJsonData(result, "logout", data);

                            callback.run(data);
                        }
                    });
    }

    /**
    * guest login process
    * @param callback PeppermintCallback - it will be called after guest login process completely finished
    * @return int
    */
    public synchronized int guestAcquireUid(PeppermintCallback callback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "guestAcquireUid");

        // The guest result is forwarded unchanged with no success hooks; for guests, engagement
        // setup happens in asyncRequest when a "guest/auth" response succeeds.
        return SocialHiveImpl.INSTANCE.guestAcquireUid(
                    new SocialHive.ShowPeppermintDialogListener() {
                        public void onPeppermintDialog(ResultAPI result, JSONObject data) {
                            PeppermintUtilManager.getInstance().showLogWithJsonData(result, "guestAcquireUid", data);
                            callback.run(data);
                        }
                    });
    }

    /**
    * account bind process for account linking
    * @param authId String - authentication data
    * @param authType String - authentication type
    * @param callback PeppermintCallback - it will be called after account bind process completely finished
    * @return int
    */
    public synchronized int guestBind(String authId, String authType, final PeppermintCallback callback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "guestBind");

        return SocialHiveImpl.INSTANCE.guestBind(
                    authId,
                    authType,
                    new SocialHive.ShowPeppermintDialogListener() {
                        public void onPeppermintDialog(ResultAPI result, JSONObject data) {
                            PeppermintUtilManager.getInstance().showLogWithJsonData(result, "guestBind", data);
                            callback.run(data);

                            // A successful bind refreshes the PGS player id but, unlike auth, does
                            // not call setEngagementForHiveScheme.
                            if (result.getCode() == ResultAPI.Code.Success) {
                                PeppermintUtilManager.getInstance().pgsPlayerIdUpdate();
                            }
                        }
                    });
    }

    /**
    * compatibility changed function
    * @param type String - peppermint dialog type
    * @param callback PeppermintCallback - it will be called when show dialog closed
    * @return int
    */
    public synchronized int showDialog(String type, final PeppermintCallback callback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "showDialog");

        // Returns showHiveDialog's value directly; the three-argument overload below drops it and
        // returns 0.
        return SocialHiveImpl.INSTANCE.showHiveDialog(
                    type, new SocialHive.ShowHiveDialogDataListener() {
                        @Override
                        public void onShowHiveDialogWithData(ResultAPI result, JSONObject data) {
                            PeppermintUtilManager.getInstance().showLogWithJsonData(result, "showDialog", data);

                            // A null result is replaced with an empty object, so the error keys
                            // below can be added and the callback never receives null.
                            if (data == null) {
                                data = new JSONObject();
                            }

                            // USER_OUT is checked first; e.g. a USER_OUT result with no data
                            // reaches the callback as type "dialog", error_code 1801 and the fixed
                            // user-exit message.
                            if (result.getErrorCode() == ResultAPI.Companion.getUSER_OUT()) {
                                try {
                                    LoggerImpl.INSTANCE.i(LOG_TAG, "showDialog onShowDialog, hive user exit");
                                    data.put("type", "dialog");
                                    data.put("error_code", 1801);
                                    data.put("error_msg", "Hive User Exit");
                                } catch (Exception e) {
                                    LoggerImpl.INSTANCE.i(LOG_TAG, "showDialog exception(hiveUserExitData) : " + e.toString());
                                }
                            } else if (result.getErrorCode() == ResultAPI.Companion.getCANCELED() || result.getErrorCode() == ResultAPI.Companion.getUNKNOWN()) {
                                // CANCELED and UNKNOWN both map to code 2001, with the result's
                                // toString as the message; any other error code leaves data as
                                // returned.
                                try {
                                    LoggerImpl.INSTANCE.i(LOG_TAG, "showDialog onShowDialog, dialog closed");
                                    data.put("type", "dialog");
                                    data.put("error_code", 2001);
                                    data.put("error_msg", result.toString());
                                } catch (Exception e) {
                                    LoggerImpl.INSTANCE.i(LOG_TAG, "showDialog exception(dialogCloseData) : " + e.toString());
                                }
                            }

                            // Runs once per listener call, after the keys above are filled in,
                            // whatever the result code.
                            callback.run(data);
                        }
                    });
    }

    /**
    *  compatibility changed function
    * @param type String - peppermint dialog type
    * @param gameUserId String - peppermint dialog game user id not supported
    * @param callback PeppermintCallback - it will be called when show dialog closed
    * @return int
    */
    public synchronized int showDialog(String type, String gameUserId,
                                       PeppermintCallback callback) {
        // gameUserId is not forwarded, and the inner call's return value is dropped in favour of
        // 0.
        showDialog(type, callback);

        return 0;
    }

    /**
    * Peppermint async request function
    * @param type String - peppermint dialog type
    * @param request JSONObject - request data json
    * @param responseCallback PeppermintCallback - it will be called when request closed
    * @return int
    */
    public synchronized int asyncRequest(final String type, JSONObject request, PeppermintCallback responseCallback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "asyncRequest");

        // Copied into a final local so the anonymous listener can capture it.
        final PeppermintCallback callback = responseCallback;

        // Routed through SocialHive.INSTANCE rather than SocialHiveImpl, and returns whatever that
        // call returns.
        return SocialHive.INSTANCE.asyncRequest(type, request, new SocialHive.AsyncRequestListener() {
                @Override
                public void onComplete(ResultAPI result, JSONObject response) {
                    PeppermintUtilManager.getInstance().showLogWithJsonData(result, "asyncRequest", response);

                    //fill in missing fields, or build default data when response data is null
                    if (response != null) {
                        // Each missing key is filled on its own. A response that carries only
                        // error_code gets type from the request and error_msg from the result, and
                        // keeps its own error_code.
                        if (response.has("type") == false) {
                            try {
                                response.put("type", type);
                            } catch (Exception e) {
                                LoggerImpl.INSTANCE.i(LOG_TAG, "asyncRequest, set type exception : " + e.toString());
                            }
                        }

                        if (response.has("error_code") == false) {
                            try {
                                // The default 2101 is written whenever error_code is absent,
                                // regardless of the result code.
                                response.put("error_code", 2101);
                            } catch (Exception e) {
                                LoggerImpl.INSTANCE.i(LOG_TAG, "asyncRequest, set error_code exception : " + e.toString());
                            }
                        }

                        if (response.has("error_msg") == false) {
                            try {
                                response.put("error_msg", result.getErrorMessage());
                            } catch (Exception e) {
                                LoggerImpl.INSTANCE.i(LOG_TAG, "asyncRequest, set error_msg exception : " + e.toString());
                            }
                        }
                    } else {
                        // With no response at all, the callback gets a new object; e.g. for type
                        // "device/use_gps" it is
                        // {"type":"device/use_gps","error_code":2101,"error_msg":"Response data is
                        // null."}.
                        JSONObject defaultRsp = new JSONObject();

                        try {
                            defaultRsp.put("type", type);
                            defaultRsp.put("error_code", 2101);
                            defaultRsp.put("error_msg", "Response data is null.");
                            // response is reassigned only after all three puts succeed; if one
                            // throws, response stays null and the callback receives null.
                            response = defaultRsp;
                        } catch (JSONException e) {
                            LoggerImpl.INSTANCE.i(LOG_TAG, "asyncRequest, set error data exception : " + e.toString());
                        }
                    }

                    // The callback runs before the guest/auth check below and gets the response
                    // with its keys filled in.
                    callback.run(response);

                    // response is non-null here unless building the default object failed.
                    if (result.getCode() == ResultAPI.Code.Success && response != null) {
                        //check response data
                        try {
                            // A filled-in default of 2101 can never equal 0, so engagement setup
                            // runs only for a guest/auth response whose own error_code is 0.
                            if (response.has("error_code") && response.has("type")) {
                                // getInt and getString throw on wrong types; the empty catch below
                                // absorbs that and skips the engagement call.
                                int error = response.getInt("error_code");
                                String requestType = response.getString("type");

                                if ( error == 0 && requestType.equals("guest/auth") == true) {
                                    PeppermintUtilManager.getInstance().setEngagementForHiveScheme();
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            }
        );
    }

    /**
    * Peppermint social request function
    * @param type String - social request type
    * @param param String - request data string
    * @param data JSONObject - request data json
    * @param callback PeppermintCallback - it will be called when request closed
    * @return int
    */
    public synchronized int socialRequest(String type, String param,
                                          JSONObject data, final PeppermintCallback callback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "socialRequest");

        // The listener's data parameter shadows the method's data argument, so the callback
        // receives the response, not the request.
        return SocialHive.INSTANCE.socialRequest(type, param, data, new SocialHive.SocialRequestListener() {
                    @Override
                    public void onComplete(ResultAPI result, JSONObject data) {
                        PeppermintUtilManager.getInstance().showLogWithJsonData(result, "socialRequest", data);
                        callback.run(data);

                        if (result.getCode() == ResultAPI.Code.Success) {
                            // Engagement setup runs only on the first successful social request
                            // across all instances, because the flag is static.
                            if (callEngagementReady == false) {
                                PeppermintUtilManager.getInstance().setEngagementForHiveScheme();
                                callEngagementReady = true;
                            }
                        }
                    }
                }
        );
    }

    /**
     * Show Dialog For Chatbot
     * @param lang String - chatbot dialog parameter
     * @param callback PeppermintCallback - it will be called when chatbot dialog closed
     * @return int
     */
    public synchronized int showDialogForChatbot(String lang, final PeppermintCallback callback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "showDialogForChatbot");

        // showHiveDialog's return value is discarded and this method returns 0; an empty string is
        // passed second and lang third.
        SocialHiveImpl.INSTANCE.showHiveDialog(
                SocialHive.HiveDialogType.CHATBOT,
                "",
                lang,
                new SocialHive.ShowHiveDialogDataListener() {
                @Override
                public void onShowHiveDialogWithData(ResultAPI result, JSONObject data) {
                        PeppermintUtilManager.getInstance().showLogWithJsonData(result, "showDialogForChatbot", data);

                        if (data == null) {
                            data = new JSONObject();
                        }

                        // Unlike showDialog, closure is detected by the result code
                        // SocialHIVESocialDialogClosed rather than by error codes, and no
                        // user-exit case is mapped; a close still yields error_code 2001.
                        if (result.getCode() == ResultAPI.Code.SocialHIVESocialDialogClosed) {
                            try {
                                LoggerImpl.INSTANCE.i(LOG_TAG, "showDialogForChatbot onShowDialog, dialog closed");
                                data.put("type", "dialog");
                                data.put("error_code", 2001);
                                data.put("error_msg", result.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Called on every result, with at least an empty object.
                        callback.run(data);
                    }
                });

        return 0;
    }

    /**
    * requests PGS usage info ("device/use_gps"); the response is parsed but not used
    * @param callback PeppermintCallback - not called
    * @return int
    */
    public synchronized int pgsLoginProc(final PeppermintCallback callback) {

        LoggerImpl.INSTANCE.i(LOG_TAG, "pgsLoginProc");

        // Goes through asyncRequest, so callbackData arrives with type, error_code and error_msg
        // filled in, and is non-null unless building the default object failed.
        asyncRequest("device/use_gps", (JSONObject) null, new PeppermintCallback() {
            @Override
            public void run(JSONObject callbackData) {
                if (callbackData != null) {
                    // Stays -1 when error_code is absent or unreadable, which skips the use_pgs
                    // read.
                    int errorCode = -1;
                    try {
                        if (callbackData.has("error_code")) {
                            errorCode = callbackData.getInt("error_code");
                        }
                    } catch( Exception e) {
                        e.printStackTrace();
                    }

                    boolean usePGS = false;
                    if (errorCode == 0) {
                        try {
                            // A missing use_pgs key counts as false.
                            usePGS = callbackData.has("use_pgs") ? callbackData.getBoolean("use_pgs") : false;
                            if (callbackData.has("maxretrypgs")) {
                                callbackData.getInt("maxretrypgs");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            usePGS = false;
                        }
                    }
                }
            }
        });

        return 0;
    }

    public int isPGSAvailable() {
        // Maps the util manager's boolean to 1 for true and 0 for false, matching the int returns
        // of the other methods.
        boolean result = PeppermintUtilManager.getInstance().isPGSAvailable();
        return result ? 1 : 0;
    }

    public int setAuthDialogClear() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setAuthDialogClear");

        // The instance flag is set before the SocialHiveImpl call; unlike most methods here, this
        // one is not synchronized.
        this.isAuthDialogClear = true;

        SocialHiveImpl.INSTANCE.setAuthDialogClear();

        return 0;
    }

    public int setPGSAutoLogin() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setPGSAutoLogin on");

        PeppermintUtilManager.getInstance().setEnablePGSAutoLogin(true);

        // The flag is enabled before preparation runs, and null is passed where
        // setPGSAutoLoginWithCB passes its callback.
        PeppermintUtilManager.getInstance().prepareAutoLoginForPGS(null);

        return 0;
    }

    public synchronized int setPGSAutoLoginWithCB(PeppermintCallback callback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setPGSAutoLoginWithCB on");

        if (callback == null) {
            // A null callback is rejected with -9 before anything is enabled, so the auto-login
            // flag stays unchanged.
            return -9;
        }

        PeppermintUtilManager.getInstance().setEnablePGSAutoLogin(true);

        PeppermintUtilManager.getInstance().prepareAutoLoginForPGS(callback);

        return 0;
    }

    /**
     * 유저 탈퇴 요청 함수
     */
    public synchronized int userDelete(final PeppermintCallback callback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "userDelete");

        // Sends the request type "aca_user_quit_request" with no body through asyncRequest. The
        // callback therefore gets the same filled-in response, and the return value is
        // asyncRequest's.
        return asyncRequest("aca_user_quit_request", (JSONObject) null, callback);
    }
}

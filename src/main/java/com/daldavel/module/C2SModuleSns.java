/*
 * Provides the static entry points for social-network operations, each backed by an abstract
 * *Internal method that a subclass implements on the shared sns instance. Most operations come in
 * four overloads: JSON string, JSON plus handler, argument, and argument plus handler. They all
 * narrow to the last one, which replaces a null argument with an empty C2SModuleArgument and a
 * null handler with one that reports to delegate under the matching C2SModuleApi tag. Login,
 * Logout, Unregister and UserDelete add a handler layer that updates the shared social fields and
 * C2SModuleLoginUserInfo before the caller's handler runs. SetGuestUserInfo is the exception: it
 * writes or removes guest credentials in Property at once, without any Internal call.
 */
package com.daldavel.module;

import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldavel.module.internal.sns.hub.C2SModuleSnsHub;
import com.galvivo.base.Property;

import java.util.HashMap;

/**
 * Abstract base for a social-network back end. Instance fields hold values for one back end. The
 * static methods reach whichever instance is stored in sns, so that field must be assigned before
 * any static call, or the call fails with a NullPointerException.
 */
public abstract class C2SModuleSns extends C2SModule {

    private int social_dialog_id = 0;
    public String formalVid = null;
    public String sessionToken = null;
    public String selectUrl = null;
    public String usedVid_userid = null;

    public int newMessageCount = 0;
    public int newFriendCount = 0;
    public int newRequestCount = 0;

    /**
     * Both maps are created with the instance, so they are never null. Nothing in this class
     * writes either one, so keeping them in step is up to whatever code fills them.
     */
    public HashMap<String, String> vid2uid = new HashMap<String, String>();
    public HashMap<String, String> uid2vid = new HashMap<String, String>();

    public static final String IS_AUTHORIZED = "akfiekslfkeifjalgr";

    public String appScopedId = null;


    /**
     * Subclasses report the end of setup through the handler's single error argument, not through
     * a return value.
     */
    public abstract void Initialize(final C2SModuleArgument arg, final C2SModuleSnsInitCompletionHandler handler);
    /**
     * Contract shared by every *Internal method: the static wrappers always pass a non-null
     * handler, and every wrapper except LoadData passes a non-null argument. The returned error
     * goes straight back to the static caller, while the handler carries the asynchronous result.
     */
    protected abstract C2SModuleError PGSLoginProcInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError SessionInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError ConnectInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError LoginInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError LogoutInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError UnregisterInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError UserInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError FriendsInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError MessageInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError PostInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError SaveDataInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError LoadDataInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError ShowInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError UserDeleteInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler handler);

    protected boolean isShowLog = false;
    protected String TAG = "hub log";

    protected boolean isAuthDialogClear = false;
    private ImageView hiveLogo;
    private ImageView closeButton;
    private TextView closeButtonText;
    private RelativeLayout topLayout;
    private ProgressBar _spinner;


    /**
     * Callback that receives one string response when a web view finishes.
     */
    public interface IPostWebView {
        public void onWebViewFinish(final String rep);
    };

    /**
     * Unlike C2SModuleCompletionHandler, this handler gets only an error and no result argument,
     * because Initialize has no data to return.
     */
    public interface C2SModuleSnsInitCompletionHandler {
        public void onComplete(final C2SModuleError e);
    }

    /**
     * Returns the constant 0 no matter what state the class is in.
     */
    static public int GetIsPGS() {
        return 0;
    }
    /**
     * Returns "" when social is null or its autoLoginType is null or empty. Otherwise it returns
     * the value last set by Login ("platform" or "guest"), Logout ("authorized" or "") or
     * UserDelete ("").
     */
    static public String GetLoginType() {
        return social == null ? "" : !TextUtils.isEmpty(social.autoLoginType) ? social.autoLoginType : "";
    }

    /**
     * JSON overloads follow one rule. A null or empty string leaves arg null, which the final
     * overload turns into an empty argument. A malformed string such as "{" makes gson throw, and
     * the error returns synchronously with no Internal call and no handler call.
     */
    public static C2SModuleError PGSLoginProc(final String json) {
        C2SModuleArgument arg = null;
        if (json != null && !json.isEmpty()) {
            try {
                // Any exception from parsing is caught, not only syntax errors. Its message
                // becomes the text of the returned error.
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        // Passing a null handler sends the eventual result to delegate, not to a caller callback.
        return PGSLoginProc(arg, null);
    }
    public static C2SModuleError PGSLoginProc(final String json, final C2SModuleCompletionHandler listener) {
        C2SModuleArgument arg = null;
        if (json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return PGSLoginProc(arg, listener);
    }
    public static C2SModuleError PGSLoginProc(final C2SModuleArgument arg) {
        return PGSLoginProc(arg, null);
    }
    /**
     * Every PGSLoginProc overload ends here. Defaulting both parameters means PGSLoginProcInternal
     * never needs its own null checks.
     */
    public static C2SModuleError PGSLoginProc(final C2SModuleArgument arg, final C2SModuleCompletionHandler listener) {
        // The fallback handler tags the result with SnsPGSLoginProc so that the single delegate
        // callback can tell which operation finished.
        return sns.PGSLoginProcInternal(arg == null ? new C2SModuleArgument() : arg, listener == null ? new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument rs, C2SModuleError e) {
                delegate.C2SModuleResult(C2SModuleApi.SnsPGSLoginProc, rs, e);
            }
        } : listener);
    }

    /**
     * Same parse-then-delegate pattern as PGSLoginProc. A parse failure returns InvalidJsonFormat
     * synchronously.
     */
    public static C2SModuleError Session(String json) {
        C2SModuleArgument arg = null;
        if (json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Session(arg, null);
    }
    public static C2SModuleError Session(String json, C2SModuleCompletionHandler listener) {
        C2SModuleArgument arg = null;
        if (json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Session(arg, listener);
    }
    public static C2SModuleError Session(C2SModuleArgument arg) {
        return Session(arg, null);
    }
    /**
     * Hands off to SessionInternal. When no listener is given, the result is tagged SnsSession for
     * delegate.
     */
    public static C2SModuleError Session(final C2SModuleArgument arg, final C2SModuleCompletionHandler listener) {
        return sns.SessionInternal(arg == null ? new C2SModuleArgument() : arg, listener == null ? new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument rs, C2SModuleError e) {
                delegate.C2SModuleResult(C2SModuleApi.SnsSession, rs, e);
            }
        } : listener);
    }

    /**
     * JSON overload for Connect. An empty string counts as no argument, not as a parse error.
     */
    public static C2SModuleError Connect(String json) {
        C2SModuleArgument arg = null;
        if (json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Connect(arg, null);
    }
    public static C2SModuleError Connect(String json, C2SModuleCompletionHandler listener) {
        C2SModuleArgument arg = null;
        if (json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Connect(arg, listener);
    }
    public static C2SModuleError Connect(C2SModuleArgument arg) {
        return Connect(arg, null);
    }
    /**
     * Hands off to ConnectInternal. The default handler tags results with SnsConnect.
     */
    public static C2SModuleError Connect(final C2SModuleArgument arg, final C2SModuleCompletionHandler listener) {
        return sns.ConnectInternal(arg == null ? new C2SModuleArgument() : arg, listener == null ? new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument rs, C2SModuleError e) {
                delegate.C2SModuleResult(C2SModuleApi.SnsConnect, rs, e);
            }
        } : listener);
    }

    /**
     * JSON overload for Login. On success, shared login state is still updated, because the final
     * overload always wraps the handler.
     */
    public static C2SModuleError Login(String json) {
        C2SModuleArgument arg = null;
        if (json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Login(arg, null);
    }
    public static C2SModuleError Login(String json, C2SModuleCompletionHandler listener) {
        C2SModuleArgument arg = null;
        if (json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Login(arg, listener);
    }
    public static C2SModuleError Login(C2SModuleArgument arg) {
        return Login(arg, null);
    }
    /**
     * Login, unlike the plain operations, inserts a handler layer that records the logged-in
     * identity before the caller or delegate sees the result.
     */
    public static C2SModuleError Login(final C2SModuleArgument arg, final C2SModuleCompletionHandler listener) {
        // The final recipient is chosen first: the caller's listener, or a handler that forwards
        // to delegate tagged SnsLogin.
        final C2SModuleCompletionHandler autoListener = listener == null ? new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument rs, C2SModuleError e) {
                delegate.C2SModuleResult(C2SModuleApi.SnsLogin, rs, e);
            }
        } : listener;
        // The wrapper is installed even when the caller supplied a listener, so social is updated
        // on every successful login, whichever way the result is delivered.
        return sns.LoginInternal(arg == null ? new C2SModuleArgument() : arg, new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument rs, C2SModuleError e) {
                // State changes only when there is no error. A failed login leaves social and
                // C2SModuleLoginUserInfo as they were and only forwards the error.
                if (e == null) {
                    // Any of the four keys may be absent, and getString results are checked for
                    // null before they touch social.
                    final String vid = rs.getString("vid");
                    final String uid = rs.getString("uid");
                    final String sessionToken = rs.getString("sessionToken");
                    final String uidSession = rs.getString("uidSession");
                    // A missing vid leaves the previous social.vid in place instead of clearing
                    // it.
                    if (vid != null) {
                        social.vid = vid;
                    }
                    // Example: a result with uid "u1" sets autoLoginType to "platform" and
                    // social.uid to "u1". A result with no uid sets "guest" and leaves social.uid
                    // unchanged.
                    if (uid != null) {
                        social.autoLoginType = "platform";
                        social.uid = uid;
                    } else {
                        social.autoLoginType = "guest";
                    }
                    // This receives the raw values, including any nulls, so C2SModuleLoginUserInfo
                    // can hold null fields after a guest login.
                    C2SModuleLoginUserInfo.getInstance().setLoginUserInfo(uid, uidSession, vid, sessionToken);
                }
                // This runs after the state update and on both success and failure, so a listener
                // that reads social sees the new login.
                autoListener.onComplete(rs, e);
            }
        });
    }

    /**
     * JSON overload for Logout. A parse failure returns before any session state is touched.
     */
    public static C2SModuleError Logout(String json) {
        C2SModuleArgument arg = null;
        if (json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Logout(arg, null);
    }
    public static C2SModuleError Logout(String json, C2SModuleCompletionHandler listener) {
        C2SModuleArgument arg = null;
        if (json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Logout(arg, listener);
    }
    public static C2SModuleError Logout(C2SModuleArgument arg) {
        return Logout(arg, null);
    }
    /**
     * Logout wraps the handler the same way Login does, here to clear local identity after
     * LogoutInternal reports back.
     */
    public static C2SModuleError Logout(final C2SModuleArgument arg, final C2SModuleCompletionHandler listener) {
        // The caller's listener, or a forwarder to delegate tagged SnsLogout, is called after the
        // cleanup below.
        final C2SModuleCompletionHandler autoListener = listener == null ? new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument rs, C2SModuleError e) {
                delegate.C2SModuleResult(C2SModuleApi.SnsLogout, rs, e);
            }
        } : listener;
        return sns.LogoutInternal(arg == null ? new C2SModuleArgument() : arg, new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument rs, C2SModuleError e) {
                // A null result counts as service "". Example: rs == null gives "", which is not
                // "facebook", so the full cleanup runs.
                final String service = rs != null ? rs.getString("service") : "";
                // Cleanup runs whatever the error value is. Only a result whose service is exactly
                // "facebook" skips it, keeping vid, uid, tracking and login info.
                if (!"facebook".equals(service)) {
                    // Example: if social.isAuthorized is true, autoLoginType becomes "authorized",
                    // otherwise "". GetLoginType then reports that value.
                    social.autoLoginType = social.isAuthorized ? "authorized" : "";
                    social.vid = null;
                    social.uid = null;
                    // tracking may be absent, so it is reset only when it exists.
                    if (tracking != null) {
                        tracking.reset();
                    }
                    // Clearing C2SModuleLoginUserInfo here matches the data stored by Login's
                    // setLoginUserInfo.
                    C2SModuleLoginUserInfo.getInstance().clear();
                }
                autoListener.onComplete(rs, e);
            }
        });
    }

    /**
     * JSON overload for Unregister. The same parsing rules apply as for the other operations.
     */
    public static C2SModuleError Unregister(String json) {
        C2SModuleArgument arg = null;
        if (json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Unregister(arg, null);
    }
    public static C2SModuleError Unregister(String json, C2SModuleCompletionHandler listener) {
        C2SModuleArgument arg = null;
        if (json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Unregister(arg, listener);
    }
    public static C2SModuleError Unregister(C2SModuleArgument arg) {
        return Unregister(arg, null);
    }
    /**
     * Unregister wraps the handler so a successful unregistration drops the cached vid and uid.
     */
    public static C2SModuleError Unregister(final C2SModuleArgument arg, final C2SModuleCompletionHandler listener) {
        // The caller's listener, or a forwarder to delegate tagged SnsUnregister, is called after
        // the wrapper acts.
        final C2SModuleCompletionHandler autoListener = listener == null ? new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument rs, C2SModuleError e) {
                delegate.C2SModuleResult(C2SModuleApi.SnsUnregister, rs, e);
            }
        } : listener;
        return sns.UnregisterInternal(arg == null ? new C2SModuleArgument() : arg, new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument rs, C2SModuleError e) {
                // Only a successful result clears the identifiers. autoLoginType and
                // C2SModuleLoginUserInfo are left alone here, unlike in Logout and UserDelete.
                if (e == null) {
                    social.vid = null;
                    social.uid = null;
                }
                // The outcome is forwarded whether or not the identifiers were cleared.
                autoListener.onComplete(rs, e);
            }
        });
    }

    /**
     * JSON overload for User. A parse failure returns InvalidJsonFormat with no callback.
     */
    public static C2SModuleError User(String json) {
        C2SModuleArgument arg = null;
        if (json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return User(arg, null);
    }
    public static C2SModuleError User(String json, C2SModuleCompletionHandler listener) {
        C2SModuleArgument arg = null;
        if (json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return User(arg, listener);
    }
    public static C2SModuleError User(C2SModuleArgument arg) {
        return User(arg, null);
    }
    /**
     * Plain pass-through to UserInternal with no state changes. The default handler tags results
     * with SnsUser.
     */
    public static C2SModuleError User(final C2SModuleArgument arg, final C2SModuleCompletionHandler listener) {
        return sns.UserInternal(arg == null ? new C2SModuleArgument() : arg, listener == null ? new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument rs, C2SModuleError e) {
                delegate.C2SModuleResult(C2SModuleApi.SnsUser, rs, e);
            }
        } : listener);
    }

    /**
     * JSON overload for Friends. The same null-or-empty rule applies as for the other operations.
     */
    public static C2SModuleError Friends(String json) {
        C2SModuleArgument arg = null;
        if (json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Friends(arg, null);
    }
    public static C2SModuleError Friends(String json, C2SModuleCompletionHandler listener) {
        C2SModuleArgument arg = null;
        if (json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Friends(arg, listener);
    }
    public static C2SModuleError Friends(C2SModuleArgument arg) {
        return Friends(arg, null);
    }
    /**
     * Pass-through to FriendsInternal. The fallback handler reports to delegate tagged SnsFriends.
     */
    public static C2SModuleError Friends(final C2SModuleArgument arg, final C2SModuleCompletionHandler listener) {
        return sns.FriendsInternal(arg == null ? new C2SModuleArgument() : arg, listener == null ? new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument rs, C2SModuleError e) {
                delegate.C2SModuleResult(C2SModuleApi.SnsFriends, rs, e);
            }
        } : listener);
    }

    /**
     * JSON overload for Message. Malformed JSON returns at once.
     */
    public static C2SModuleError Message(String json) {
        C2SModuleArgument arg = null;
        if (json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Message(arg, null);
    }
    public static C2SModuleError Message(String json, C2SModuleCompletionHandler listener) {
        C2SModuleArgument arg = null;
        if (json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Message(arg, listener);
    }
    public static C2SModuleError Message(C2SModuleArgument arg) {
        return Message(arg, null);
    }
    /**
     * Pass-through to MessageInternal. The fallback handler reports to delegate tagged SnsMessage.
     */
    public static C2SModuleError Message(final C2SModuleArgument arg, final C2SModuleCompletionHandler listener) {
        return sns.MessageInternal(arg == null ? new C2SModuleArgument() : arg, listener == null ? new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument rs, C2SModuleError e) {
                delegate.C2SModuleResult(C2SModuleApi.SnsMessage, rs, e);
            }
        } : listener);
    }

    /**
     * JSON overload for Post. Malformed JSON returns at once.
     */
    public static C2SModuleError Post(String json) {
        C2SModuleArgument arg = null;
        if (json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Post(arg, null);
    }
    public static C2SModuleError Post(String json, C2SModuleCompletionHandler listener) {
        C2SModuleArgument arg = null;
        if (json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Post(arg, listener);
    }
    public static C2SModuleError Post(C2SModuleArgument arg) {
        return Post(arg, null);
    }
    /**
     * Pass-through to PostInternal. The fallback handler reports to delegate tagged SnsPost.
     */
    public static C2SModuleError Post(final C2SModuleArgument arg, final C2SModuleCompletionHandler listener) {
        return sns.PostInternal(arg == null ? new C2SModuleArgument() : arg, listener == null ? new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument rs, C2SModuleError e) {
                delegate.C2SModuleResult(C2SModuleApi.SnsPost, rs, e);
            }
        } : listener);
    }

    /**
     * JSON overload for Show. Malformed JSON returns at once.
     */
    public static C2SModuleError Show(String json) {
        C2SModuleArgument arg = null;
        if (json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Show(arg, null);
    }
    public static C2SModuleError Show(String json, C2SModuleCompletionHandler listener) {
        C2SModuleArgument arg = null;
        if (json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Show(arg, listener);
    }
    public static C2SModuleError Show(C2SModuleArgument arg) {
        return Show(arg, null);
    }
    /**
     * Pass-through to ShowInternal. The fallback handler reports to delegate tagged SnsShow.
     */
    public static C2SModuleError Show(final C2SModuleArgument arg, final C2SModuleCompletionHandler listener) {
        return sns.ShowInternal(arg == null ? new C2SModuleArgument() : arg, listener == null ? new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument rs, C2SModuleError e) {
                delegate.C2SModuleResult(C2SModuleApi.SnsShow, rs, e);
            }
        } : listener);
    }

    /**
     * SaveData has no defaults or delegate fallback. Both the argument and a listener are
     * required, otherwise InvalidArg comes back synchronously.
     */
    public static C2SModuleError SaveData(final C2SModuleArgument arg, final C2SModuleCompletionHandler listener) {
        if (listener == null || arg == null) {
            return new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);
        }
        return sns.SaveDataInternal(arg, listener);
    }
    /**
     * Only the listener is checked here. A null argument reaches LoadDataInternal as is, so
     * implementations must handle null.
     */
    public static C2SModuleError LoadData(final C2SModuleArgument arg, final C2SModuleCompletionHandler listener) {
        if (listener == null) {
            return new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);
        }
        return sns.LoadDataInternal(arg, listener);
    }

    /**
     * JSON overload for SetGuestUserInfo. Empty JSON leaves arg null, which the final overload
     * rejects with InvalidArg.
     */
    public static C2SModuleError SetGuestUserInfo(String json) {
        C2SModuleArgument arg = null;
        if (json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return SetGuestUserInfo(arg, null);
    }
    public static C2SModuleError SetGuestUserInfo(C2SModuleArgument arg) {
        return SetGuestUserInfo(arg, null);
    }
    public static C2SModuleError SetGuestUserInfo(String json, C2SModuleCompletionHandler listener) {
        C2SModuleArgument arg = null;
        if (json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return SetGuestUserInfo(arg, listener);
    }
    /**
     * Works synchronously and reports only through its return value. It never calls the sns
     * instance or the listener.
     */
    public static C2SModuleError SetGuestUserInfo(final C2SModuleArgument arg, final C2SModuleCompletionHandler listener) {
        if (arg == null) {
            return new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);
        }

        // A type of exactly "remove" (case-sensitive) deletes both stored guest entries. It then
        // returns the same default C2SModuleError as a successful store.
        String type = arg.getString("type");
        // isEmpty runs first, so a missing type is never compared and falls through to the store
        // path.
        if (!TextUtils.isEmpty(type) && type.equals("remove")) {
            Property.Companion.getINSTANCE().removeValue(C2SModuleSnsHub.getGuestVidKey());
            Property.Companion.getINSTANCE().removeValue(C2SModuleSnsHub.getGuestVidSessionKey());
            return new C2SModuleError();
        }

        // Both values are read before validation, so one check can reject the pair together.
        final String guestVid = arg.getString("guestVid");
        final String guestSessionToken = arg.getString("guestSessionToken");

        // Example: guestVid "v" with an empty guestSessionToken returns InvalidArg, and nothing is
        // written, so the stored pair is never left half-updated by this call.
        if (TextUtils.isEmpty(guestVid) || TextUtils.isEmpty(guestSessionToken)) {
            return new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);
        }

        // The vid goes in first and the session token second, both under keys supplied by
        // C2SModuleSnsHub that the "remove" branch also deletes.
        Property.Companion.getINSTANCE().setValue(C2SModuleSnsHub.getGuestVidKey(), guestVid, Property.PropertySaveOption.SaveEmptyString);
        Property.Companion.getINSTANCE().setValue(C2SModuleSnsHub.getGuestVidSessionKey(), guestSessionToken, Property.PropertySaveOption.SaveEmptyString);

        return new C2SModuleError();
    }


    /**
     * JSON overload for UserDelete. A parse failure returns before any identity state is cleared.
     */
    public static C2SModuleError UserDelete(String json) {
        C2SModuleArgument arg = null;
        if (json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return UserDelete(arg, null);
    }

    /**
     * Same parsing as above, forwarding the caller's listener.
     */
    public static C2SModuleError UserDelete(String json, C2SModuleCompletionHandler listener) {
        C2SModuleArgument arg = null;
        if (json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return UserDelete(arg, listener);
    }

    public static C2SModuleError UserDelete(C2SModuleArgument arg) {
        return UserDelete(arg, null);
    }

    /**
     * UserDelete wraps the handler so local identity is wiped after UserDeleteInternal reports
     * back.
     */
    public static C2SModuleError UserDelete(final C2SModuleArgument arg, final C2SModuleCompletionHandler listener) {
        // The caller's listener, or a forwarder to delegate tagged SnsUserDelete, receives the
        // result after the wipe.
        final C2SModuleCompletionHandler autoListener = listener == null ? new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument rs, C2SModuleError e) {
                delegate.C2SModuleResult(C2SModuleApi.SnsUserDelete, rs, e);
            }
        } : listener;
        return sns.UserDeleteInternal(arg == null ? new C2SModuleArgument() : arg, new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument rs, C2SModuleError e) {
                // Cleanup runs whatever the error value is. Unlike Logout, autoLoginType always
                // becomes "" here, even when social.isAuthorized is set, and tracking is not
                // reset.
                social.autoLoginType = "";
                social.vid = null;
                social.uid = null;
                C2SModuleLoginUserInfo.getInstance().clear();

                // The listener runs last, so it sees social already cleared.
                autoListener.onComplete(rs, e);
            }
        });
    }
}

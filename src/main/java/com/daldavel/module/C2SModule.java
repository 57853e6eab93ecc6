package com.daldavel.module;

import android.content.Intent;

import com.daldavel.module.internal.sns.hub.C2SModuleSnsHub;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;

import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.Map;

/**
 * The C2SModule calling convention that the native game drives: each API (C2SModuleApi) takes a
 * JSON string or an argument and answers, when no handler is given, through the delegate with the
 * API's id. Native code calls Call with the API's ordinal; a result goes back to the handler
 * pointer it passed, or to the delegate (by default the native one).
 */
public abstract class C2SModule {

    /** Receives the result of a call that was made without a handler. */
    public interface C2SModuleDelegate {
        /**
         * api is the call's id, so a single delegate can tell apart answers from different APIs.
         */
        void C2SModuleResult(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error);
    }

    /** The signed-in user as the C2S calls know it. */
    public static class C2SModuleSocial {
        public String vid;
        public String uid;
        public String autoLoginType;
        public boolean isAuthorized;
    }

    /** Event tracking of the C2S layer; reset when the user logs out. */
    public interface C2SModuleTracking {
        void reset();
    }

    /**
     * Handlers that wait for an asynchronous SDK answer, per API id, first in first out. An answer
     * that finds no waiting handler goes to the delegate.
     */
    public static class C2SModuleCompletionHandlerList {
        /**
         * A queue is created on the first Push for an API and is kept afterwards, even once it is
         * empty.
         */
        private final Map<C2SModuleApi, ArrayDeque<C2SModuleCompletionHandler>> handlers = new EnumMap<>(C2SModuleApi.class);

        public synchronized void Push(C2SModuleApi api, C2SModuleCompletionHandler handler) {
            ArrayDeque<C2SModuleCompletionHandler> queue = handlers.get(api);
            if (queue == null) {
                queue = new ArrayDeque<>();
                handlers.put(api, queue);
            }
            queue.addLast(handler);
        }

        /**
         * The handler is taken under the lock but run outside it, so the lock is never held while
         * a handler or the delegate runs.
         */
        public void Pop(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error) {
            C2SModuleCompletionHandler handler;
            synchronized (this) {
                ArrayDeque<C2SModuleCompletionHandler> queue = handlers.get(api);
                handler = queue == null ? null : queue.pollFirst();
            }
            if (handler != null) {
                handler.onComplete(arg, error);
            } else {
                delegate.C2SModuleResult(api, arg, error);
            }
        }

        /**
         * A null handler is dropped silently here, unlike in Pop, which falls back to the
         * delegate.
         */
        public static void Run(C2SModuleCompletionHandler handler, C2SModuleArgument arg, C2SModuleError error) {
            if (handler != null) {
                handler.onComplete(arg, error);
            }
        }
    }

    /**
     * Builds the argument through org.json, so nested objects and arrays become C2SModuleArgument
     * and Object[] as that constructor makes them.
     */
    protected static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(C2SModuleArgument.class, (JsonDeserializer<C2SModuleArgument>) (json, type, context) -> {
                try {
                    return new C2SModuleArgument(new JSONObject(json.toString()));
                } catch (Exception e) {
                    // JSON that is not an object (an array, for example) fails in JSONObject and
                    // reaches Call as InvalidJsonFormat.
                    throw new JsonParseException(e.getMessage(), e);
                }
            })
            .create();

    /**
     * Public and replaceable. The default passes the API ordinal and the result's JSON text (null
     * when there is no result) to native code.
     */
    public static C2SModuleDelegate delegate = new C2SModuleDelegate() {
        @Override
        public void C2SModuleResult(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error) {
            jniC2SModuleResult(api.ordinal(), toJson(arg), error);
        }
    };

    protected static C2SModuleSocial social = new C2SModuleSocial();
    /**
     * Stays null until initializeHub runs, and until then the Sns calls and SocialInitialize
     * return FailInitialization.
     */
    protected static C2SModuleSns sns = null;
    protected static C2SModuleTracking tracking = null;
    protected static final C2SModuleCompletionHandlerList completionHandlerList = new C2SModuleCompletionHandlerList();

    /** Sets up the SNS hub that the social calls go to; the recent activity must exist. */
    public static synchronized void initializeHub() {
        // Calling this again keeps the first hub.
        if (sns == null) {
            sns = new C2SModuleSnsHub();
        }
    }

    /** The JSON form of Call: malformed JSON gives InvalidJsonFormat and calls nothing. */
    public static C2SModuleError Call(int api, String json, long handler) {
        C2SModuleArgument arg = null;
        // A null or empty string gives a null argument, not an error.
        if (json != null && !json.isEmpty()) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Call(api, arg, handler);
    }

    /**
     * Runs the API with the given ordinal. handler is the native completion handler to answer, or 0
     * for the delegate. An id that no module serves returns NotSupported.
     */
    public static C2SModuleError Call(int api, C2SModuleArgument arg, final long handler) {
        // MAX is only the bound: MAX, anything above it and negative ids return NotSupported
        // before values() is indexed.
        if (api < 0 || api >= C2SModuleApi.MAX.ordinal()) {
            return new C2SModuleError("unknown api " + api, C2SModuleError.Code.NotSupported);
        }
        final C2SModuleApi id = C2SModuleApi.values()[api];
        // A handler of 0 leaves h null, so results go to the delegate. Otherwise every result goes
        // back with the pointer it came with.
        final C2SModuleCompletionHandler h = handler == 0 ? null : new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument result, C2SModuleError error) {
                jniC2SModuleCompletion(handler, id.ordinal(), toJson(result), error);
            }
        };
        // Relies on naming: every API whose name starts with "Sns" needs the hub.
        if (id.name().startsWith("Sns") || id == C2SModuleApi.SocialInitialize) {
            if (sns == null) {
                return new C2SModuleError("the SNS hub is not set up", C2SModuleError.Code.FailInitialization);
            }
        }
        switch (id) {
            case SocialInitialize:
                // The answer arrives later through the init handler. The default error returned
                // below only means the call was started.
                sns.Initialize(arg == null ? new C2SModuleArgument() : arg, new C2SModuleSns.C2SModuleSnsInitCompletionHandler() {
                    @Override
                    public void onComplete(C2SModuleError error) {
                        if (h != null) {
                            h.onComplete(null, error);
                        } else {
                            delegate.C2SModuleResult(id, null, error);
                        }
                    }
                });
                return new C2SModuleError();
            case SnsSession: return C2SModuleSns.Session(arg, h);
            case SnsLogin: return C2SModuleSns.Login(arg, h);
            case SnsLogout: return C2SModuleSns.Logout(arg, h);
            case SnsUnregister: return C2SModuleSns.Unregister(arg, h);
            case SnsUser: return C2SModuleSns.User(arg, h);
            case SnsFriends: return C2SModuleSns.Friends(arg, h);
            case SnsMessage: return C2SModuleSns.Message(arg, h);
            case SnsPost: return C2SModuleSns.Post(arg, h);
            case SnsShow: return C2SModuleSns.Show(arg, h);
            case SnsPGSLoginProc: return C2SModuleSns.PGSLoginProc(arg, h);
            case SnsConnect: return C2SModuleSns.Connect(arg, h);
            case SnsUserDelete: return C2SModuleSns.UserDelete(arg, h);
            case HivePromotionShow: return C2SModuleHivePromotion.Show(arg, h);
            case HivePromotionInfo: return C2SModuleHivePromotion.Info(arg, h);
            case HivePromotionGetOfferwallState: return C2SModuleHivePromotion.GetOfferwallState(arg, h);
            case HivePromotionGetBannerInfo: return C2SModuleHivePromotion.GetBannerInfo(arg, h);
            // An API with no case here answers NotSupported right away, and no handler is called.
            default:
                return new C2SModuleError(id + " is not supported", C2SModuleError.Code.NotSupported);
        }
    }

    /**
     * Null stays null, so native code can tell "no result" from an empty "{}".
     */
    private static String toJson(C2SModuleArgument arg) {
        return arg == null ? null : arg.toString();
    }

    /**
     * Succeeds with nothing to set up unless a module overrides it.
     */
    public C2SModuleError initialize(C2SModuleArgument arg) {
        return new C2SModuleError();
    }

    public abstract void onStartInternal();
    public abstract void onStopInternal();
    public abstract void onResumeInternal();
    public abstract void onPauseInternal();
    public abstract void onWindowFocusChangedInternal(boolean hasFocus);
    public abstract void onDestroyInternal();
    public abstract void onRestartInternal();
    public abstract void onNewIntentInternal(Intent intent);
    public abstract void onActivityResultInternal(int requestCode, int resultCode, Intent data);
    public abstract void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    /**
     * Results without a handler come here with the API ordinal. Results for a native handler go to
     * jniC2SModuleCompletion with its pointer.
     */
    private static native void jniC2SModuleResult(int api, String arg, C2SModuleError error);
    private static native void jniC2SModuleCompletion(long handler, int api, String arg, C2SModuleError error);
}

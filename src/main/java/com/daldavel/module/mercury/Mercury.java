/*
 * showPromotion and showCustomView ask PromotionImpl for view data, and show moves the answer to
 * the UI thread. There showViews queues the entries found at customviewinfo.origin.webview, and
 * showNext builds and adds them one at a time. The views report back through the
 * MercuryViewRequirementListener methods, and once every shown view is closed the next pending
 * entry opens. The static activity, instance and logger are replaced by each new Mercury, so
 * getMercuryContext returns the activity of the one created last. Results reach native code only
 * through viewEx.queueEvent, and only the two-argument constructor sets viewEx.
 */
package com.daldavel.module.mercury;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.daldavel.module.hivepromotion.Promotion.PromotionWebviewNativeResult;
import com.daldavel.module.offerwall.Offerwall;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;
import com.daldavel.module.view.SurfaceViewWrapper;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.promotion.PromotionImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import unnamed.PromotionDialog;

/**
 * The game modules' promotion views (the older copy of the SDK's promotion dialog): it asks the
 * SDK's promotion for the views of a type and shows them over the game, one after the other.
 * Results go to the MercuryCB with the event codes of Promotion.PromotionWebviewNativeResult
 * (the view's OPEN code, CLOSED = OPEN + 1, its GOBACK code, START_PLAYBACK, FINISH_PLAYBACK).
 * Native code drives it through the jni* methods, and its results go back through the view's
 * event queue.
 */
public class Mercury implements MercuryView.MercuryViewRequirementListener {

    /**
     * Gets one int per event: an event code of the current view or, when the SDK request failed,
     * ResultAPI's error code.
     */
    public interface MercuryCB {
        void mercuryCallBack(int callbackCode);
    }

    /**
     * callbackCode is the request's ResultAPI error code; data is the answer as JSON text, or null
     * when the SDK gave none.
     */
    public interface MercuryCBWithData {
        void mercuryCallBackWithData(int callbackCode, String data);
    }

    public enum IMAGE_BANNER_LOG_TYPE { LOG_CLICK, LOG_OPEN }

    /** The view types of showPromotion, as PromotionUnityPlugin numbers them. */
    private static final Promotion.PromotionViewType[] VIEW_TYPES = {
            Promotion.PromotionViewType.BANNER, Promotion.PromotionViewType.NEWS, Promotion.PromotionViewType.NOTICE};
    /**
     * Each row pairs the code sent when views open with the code sent when the last view closed
     * through goback; rows are indexed like VIEW_TYPES.
     */
    private static final PromotionWebviewNativeResult[][] VIEW_CODES = {
            {PromotionWebviewNativeResult.BANNER_OPEN, PromotionWebviewNativeResult.BANNER_OPEN},
            {PromotionWebviewNativeResult.NEWS_OPEN, PromotionWebviewNativeResult.NEWS_GOBACK},
            {PromotionWebviewNativeResult.NOTICE_OPEN, PromotionWebviewNativeResult.NOTICE_GOBACK}};
    /**
     * The same open/goback pairs for showCustomView, indexed by its type 0 to 3.
     */
    private static final PromotionWebviewNativeResult[][] CUSTOM_CODES = {
            {PromotionWebviewNativeResult.CUSTOM_VIEW_OPEN, PromotionWebviewNativeResult.CUSTOM_VIEW_GOBACK},
            {PromotionWebviewNativeResult.CUSTOM_BOARD_OPEN, PromotionWebviewNativeResult.CUSTOM_BOARD_GOBACK},
            {PromotionWebviewNativeResult.SPOT_OPEN, PromotionWebviewNativeResult.SPOT_GOBACK},
            {PromotionWebviewNativeResult.DIRECT_OPEN, PromotionWebviewNativeResult.DIRECT_GOBACK}};

    public static Mercury instance = null;
    public static Logger logger = LoggerGroup.createLogger(Constants.TAG);
    public static boolean isPopupOpened = false;
    /**
     * Static, so every Mercury and MercuryData.getDialogBorderText read the activity that was
     * passed in last.
     */
    private static Activity activity = null;

    private SurfaceViewWrapper viewEx = null;
    private MercuryCB callback = null;
    private boolean useCutout = false;
    /**
     * Entries of the current answer that are not built yet; shownViews holds the views currently
     * added to the activity.
     */
    private final ArrayList<JSONObject> pendingViews = new ArrayList<>();
    private final ArrayList<MercuryView> shownViews = new ArrayList<>();
    private boolean isForced = false;
    /**
     * The code pair of the current answer; showNext reads it when the sequence ends, and it holds
     * the banner pair until the first showViews.
     */
    private PromotionWebviewNativeResult[] codes = VIEW_CODES[0];

    public Mercury(Activity activity) {
        Mercury.activity = activity;
        instance = this;
        logger = LoggerGroup.createLogger(Constants.TAG, activity);
    }

    public Mercury(Activity activity, SurfaceViewWrapper viewEx) {
        this(activity);
        this.viewEx = viewEx;
        // Called only after viewEx is set, since native results are posted through viewEx.
        jniInitialize();
    }

    public static Context getMercuryContext() {
        return activity;
    }

    public static Activity getMercuryActivity() {
        return activity;
    }

    public boolean isTablet() {
        Context context = getMercuryContext();
        // Looks up the boolean resource by name; an id of 0 means the app has no such resource,
        // which counts as not a tablet.
        int id = context.getResources().getIdentifier("com_galvivo_sdk_is_tablet", "bool", context.getPackageName());
        return id != 0 && context.getResources().getBoolean(id);
    }

    public boolean checkIfServiceAvailable(String className, Activity activity) {
        try {
            // initialize is false, so the check loads the class without running its static
            // initializers.
            Class.forName(className, false, activity.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public boolean hasOfferwallInstance() {
        return Offerwall.getInstance() != null;
    }

    public boolean getOfferwallInitState() {
        return Offerwall.getInstance() != null && Offerwall.getInstance().getInitState();
    }

    public void showOfferwall() {
        // Offerwall.getInstance() must be non-null here; hasOfferwallInstance checks this.
        Offerwall.getInstance().show();
    }

    public boolean getUseCutout() {
        return useCutout;
    }

    /** Hides the view (webview type and pid) for the rest of the day, as the SDK's promotion does. */
    public void saveOffAutoParams(String type, String pid) {
        // pid must be a decimal integer string, or parseInt throws NumberFormatException.
        PromotionDialog.Companion.memorizeOffAutoParams(type, Integer.parseInt(pid));
    }

    /** "start" when a promotion video starts playing, anything else when it ends. */
    public void sendVideoCallback(String state) {
        sendCallback("start".equals(state) ? PromotionWebviewNativeResult.START_PLAYBACK.getValue()
                : PromotionWebviewNativeResult.FINISH_PLAYBACK.getValue());
    }

    public void setCallBack(MercuryCB callback) {
        this.callback = callback;
    }

    /**
     * Events are dropped while no callback is set.
     */
    private void sendCallback(int code) {
        if (callback != null) {
            callback.mercuryCallBack(code);
        }
    }

    /** viewType: 0 banner, 1 news, 2 notice. */
    public void showPromotion(final int viewType, final boolean isForced) {
        // An out-of-range viewType falls back to banner: 5 gives type 0, so BANNER with the
        // VIEW_CODES[0] pair.
        final int type = viewType >= 0 && viewType < VIEW_TYPES.length ? viewType : 0;
        PromotionImpl.INSTANCE.getViewInfoWithViewTypeForMercury(type, VIEW_TYPES[type], isForced, new Promotion.PromotionViewInfoWithJSONListener() {
            @Override
            public void onReceiveInfo(ResultAPI result, JSONObject viewData) {
                show(result, viewData, isForced, VIEW_CODES[type]);
            }
        });
    }

    /** type: 0 custom view, 1 custom board, 2 spot, 3 direct. */
    public void showCustomView(String contentKey, final int type) {
        // Clamped the same way (7 becomes custom view); custom views are always shown with
        // isForced true.
        final int customType = type >= 0 && type < CUSTOM_CODES.length ? type : 0;
        getCustomViewInfo(contentKey, customType, new Promotion.PromotionViewInfoWithJSONListener() {
            @Override
            public void onReceiveInfo(ResultAPI result, JSONObject viewData) {
                show(result, viewData, true, CUSTOM_CODES[customType]);
            }
        });
    }

    public void mercuryGetCustomViewInfo(String code, int type, final MercuryCBWithData callback) {
        getCustomViewInfo(code, type, new Promotion.PromotionViewInfoWithJSONListener() {
            @Override
            public void onReceiveInfo(ResultAPI result, JSONObject viewData) {
                callback.mercuryCallBackWithData(result.getErrorCode(), viewData == null ? null : viewData.toString());
            }
        });
    }

    private void getCustomViewInfo(String contentKey, int type, Promotion.PromotionViewInfoWithJSONListener listener) {
        Promotion.PromotionCustomType[] types = Promotion.PromotionCustomType.values();
        // type selects PromotionCustomType by its position among the enum values, and out of range
        // it selects VIEW; the raw type is still passed as the first argument, unclamped when it
        // comes from mercuryGetCustomViewInfo.
        Promotion.PromotionCustomType customType = type >= 0 && type < types.length ? types[type] : Promotion.PromotionCustomType.VIEW;
        PromotionImpl.INSTANCE.getViewInfoWithCustomTypeForMercury(type, customType, contentKey, listener);
    }

    /** The user-acquisition (app invitation) data of the signed-in user, as JSON. */
    public void mercuryRequestUAInfo(String type, String cc, final MercuryCBWithData callback) {
        com.daldavel.module.hivepromotion.Promotion.getAppInvitationData(type, cc,
                new com.daldavel.module.hivepromotion.Promotion.AppInvitationDataListener() {
                    @Override
                    public void onAppInvitationData(ResultAPI result, com.daldavel.module.hivepromotion.Promotion.AppInvitationData data) {
                        callback.mercuryCallBackWithData(result.getErrorCode(), data == null ? null : data.toString());
                    }
                });
    }

    /**
     * The banners of a campaign type (area), of every banner type, as a JSON array. The language
     * is not sent on: the SDK's requests carry the game language.
     */
    public void getBannerInfo(String area, String language, final MercuryCBWithData callback) {
        // "all" asks for every banner type of the area.
        com.daldavel.module.hivepromotion.Promotion.getBannerInfo(area, "all", null,
                new com.daldavel.module.hivepromotion.Promotion.GetBannerInfoListener() {
                    @Override
                    public void onGetBannerInfoData(ResultAPI result, String jsonString) {
                        callback.mercuryCallBackWithData(result.getErrorCode(), jsonString);
                    }
                });
    }

    /**
     * Opens the first view of the SDK's answer, on the UI thread; the others follow as each one is
     * closed.
     */
    private void show(final ResultAPI result, final JSONObject viewData, final boolean isForced, final PromotionWebviewNativeResult[] codes) {
        // The views are added to the activity's view hierarchy, so building them is posted to the
        // UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showViews(result, viewData, isForced, codes);
            }
        });
    }

    private void showViews(ResultAPI result, JSONObject viewData, boolean isForced, PromotionWebviewNativeResult[] codes) {
        // Walks customviewinfo, then origin, then webview; a missing level at any step gives null
        // and ends at the check below.
        JSONObject info = viewData == null ? null : viewData.optJSONObject("customviewinfo");
        JSONObject origin = info == null ? null : info.optJSONObject("origin");
        JSONArray webviews = origin == null ? null : origin.optJSONArray("webview");
        if (!result.isSuccess() || webviews == null || webviews.length() == 0) {
            // A success without views sends the CLOSED code (open code + 1), for example NEWS_OPEN
            // + 1 for an empty news answer; a failed request sends the SDK's error code instead of
            // an event code.
            sendCallback(result.isSuccess() ? codes[0].getValue() + 1 : result.getErrorCode());
            return;
        }
        this.isForced = isForced;
        this.codes = codes;
        useCutout = origin.optBoolean("use_cutout");
        // A new answer drops whatever an earlier one had left pending.
        pendingViews.clear();
        for (int i = 0; i < webviews.length(); i++) {
            pendingViews.add(webviews.optJSONObject(i));
        }
        // OPEN is sent before any view is built, so even when every entry is skipped the caller
        // gets OPEN followed by CLOSED.
        sendCallback(codes[0].getValue());
        showNext();
    }

    /**
     * Builds the next view from its style ("appearance.type" classic / fullscreen / frame, else
     * "style" fullscreen / banner); an entry without a known style is skipped.
     */
    private void showNext() {
        MercuryView view = null;
        // Skips entries whose style matches no branch until one view is built or the queue is
        // empty.
        while (view == null && !pendingViews.isEmpty()) {
            JSONObject webview = pendingViews.remove(0);
            // The views read the webview type under its older name.
            if (!webview.has("webview_type")) {
                try {
                    // When neither name is present, webview_type is set to the empty string.
                    webview.put("webview_type", webview.optString("type_webview"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            JSONObject appearance = webview.optJSONObject("appearance");
            String style = appearance != null ? appearance.optString("type") : webview.optString("style");
            // Examples: {"appearance":{"type":"classic"}} or {"style":"fullscreen"} builds
            // MercuryViewFullscreen; {"appearance":{"type":"fullscreen"}} builds
            // MercuryCustomViewFullscreen; "frame" and "banner" match whichever of the two fields
            // supplied the style.
            if ("classic".equals(style) || (appearance == null && "fullscreen".equals(style))) {
                view = new MercuryViewFullscreen(this, activity, webview, webview.optString("url"), this);
            } else if ("fullscreen".equals(style)) {
                view = new MercuryCustomViewFullscreen(this, activity, webview, webview.optString("url"), this);
            } else if ("frame".equals(style)) {
                view = new MercuryCustomViewBanner(this, activity, webview, webview.optString("url"), this);
            } else if ("banner".equals(style)) {
                view = new MercuryViewBanner(this, activity, webview, webview.optString("url"), this);
            }
        }
        if (view == null) {
            // Key 30 set means the last view closed through goback, so the goback code is sent
            // (NEWS_GOBACK for news); otherwise the CLOSED code is sent. The key is then cleared
            // so it cannot carry over into the next answer.
            sendCallback(MercuryData.get(30) != null ? codes[1].getValue() : codes[0].getValue() + 1);
            MercuryData.set(30, null);
            return;
        }
        // The view covers the whole content area and is tracked in shownViews before it loads, so
        // its close callback finds it.
        activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        shownViews.add(view);
        view.show(MercuryConfiguration.getHttpReadTimeout());
    }

    private void remove(MercuryView view) {
        // The view is detached only if it is still attached; shownViews.remove does nothing for a
        // view it no longer holds.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        shownViews.remove(view);
    }

    @Override
    public void shouldViewClosed(MercuryView closeView) {
        remove(closeView);
        // The next entry opens only after every shown view, including extra full screens from
        // needToShowNewFullScreen, has closed.
        if (shownViews.isEmpty()) {
            showNext();
        }
    }

    @Override
    public void shouldViewLoadNext(MercuryView currentView) {
        shouldViewClosed(currentView);
    }

    @Override
    public void onPlaybackStart() {
        sendVideoCallback("start");
    }

    @Override
    public void onPlaybackFinish() {
        sendVideoCallback("finish");
    }

    @Override
    public void needToShowNewFullScreen(MercuryView currentView, String url) {
        // An extra full screen stacked on the current view from a URL alone; it does not come from
        // pendingViews.
        MercuryView view = new MercuryViewFullscreen(this, activity, url, this);
        activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        shownViews.add(view);
        view.show(MercuryConfiguration.getHttpReadTimeout());
    }

    @Override
    public void shouldAllViewClosed() {
        // Clearing the queue first makes showNext end the sequence and send the closing code
        // instead of building another view.
        pendingViews.clear();
        // Iterates over a copy because remove modifies shownViews, and changing the list in the
        // loop would throw ConcurrentModificationException.
        for (MercuryView view : new ArrayList<>(shownViews)) {
            remove(view);
        }
        showNext();
    }

    /**
     * notifier is passed back to native code unchanged with each code; every delivery is posted
     * through viewEx.queueEvent rather than made on the calling thread.
     */
    private void jniSetCallBack(final long notifier) {
        setCallBack(new MercuryCB() {
            @Override
            public void mercuryCallBack(final int callbackCode) {
                viewEx.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        jniMercuryNotifier(notifier, callbackCode);
                    }
                });
            }
        });
    }

    private native void jniInitialize();
    private native void jniMercuryNotifier(long notifier, int callbackCode);
}

/*
 * A jni call picks the module-level enum and the pair of event codes that fit the native type
 * number. It then calls Promotion with a listener built here. That listener works out the event
 * code, or builds a JSON array of info, and passes the result to viewEx.queueEvent. The queued
 * task calls the native notifier with the notifier pointer it was given.
 */
package com.daldavel.module.hivepromotion;

import android.app.Activity;

import com.daldavel.module.hivepromotion.Promotion.PromotionCustomType;
import com.daldavel.module.hivepromotion.Promotion.PromotionViewResultType;
import com.daldavel.module.hivepromotion.Promotion.PromotionViewType;
import com.daldavel.module.hivepromotion.Promotion.PromotionWebviewNativeResult;
import com.daldavel.module.view.SurfaceViewWrapper;
import com.galvivo.ResultAPI;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The promotion module as native code drives it: the game calls the jni* methods with a notifier
 * pointer, and each result goes back through the view's event queue to the native notifier, with
 * the SDK's error code and the event codes of PromotionWebviewNativeResult (the same as the Unity
 * plugin's) or the info as a JSON array.
 */
public class PromotionJNI {
    /**
     * Every result to native code is posted through this wrapper.
     */
    private final SurfaceViewWrapper viewEx;

    public PromotionJNI(Activity activity, SurfaceViewWrapper viewEx) {
        this.viewEx = viewEx;
        // The SDK's promotion is started before the native side is initialized.
        Promotion.init(activity);
        jniInitialize();
    }

    /** viewType: -1 legacy banner, 0 banner, 1 news, 2 notice. */
    private void jniShowPromotion(int viewType, boolean isForced, final long notifier) {
        // Any value other than -1, 1 or 2 falls back to BANNER, so 0 and, for example, 7 both show
        // the banner.
        PromotionViewType type = viewType == -1 ? PromotionViewType.BANNERLEGACY
                : viewType == 1 ? PromotionViewType.NEWS
                : viewType == 2 ? PromotionViewType.NOTICE
                : PromotionViewType.BANNER;
        // The legacy banner and the banner both report the banner codes, 0 on open and 1 on close.
        PromotionWebviewNativeResult open = type == PromotionViewType.NEWS ? PromotionWebviewNativeResult.NEWS_OPEN
                : type == PromotionViewType.NOTICE ? PromotionWebviewNativeResult.NOTICE_OPEN
                : PromotionWebviewNativeResult.BANNER_OPEN;
        // Only news and notice have go-back codes of their own; for example, news goes back with
        // 23.
        PromotionWebviewNativeResult goback = type == PromotionViewType.NEWS ? PromotionWebviewNativeResult.NEWS_GOBACK
                : type == PromotionViewType.NOTICE ? PromotionWebviewNativeResult.NOTICE_GOBACK
                : PromotionWebviewNativeResult.BANNER_OPEN;
        Promotion.showPromotion(type, isForced, null, viewListener(notifier, open, goback));
    }

    /** type: 0 custom view, 1 custom board, 2 spot, 3 direct. */
    private void jniShowCustomContents(int type, String contentKey, final long notifier) {
        // Out-of-range numbers have already become VIEW here, so the index below stays between 0
        // and 6 and index + 1 stays inside the array.
        PromotionCustomType customType = customType(type);
        PromotionWebviewNativeResult[] codes = {
                PromotionWebviewNativeResult.CUSTOM_VIEW_OPEN, PromotionWebviewNativeResult.CUSTOM_VIEW_GOBACK,
                PromotionWebviewNativeResult.CUSTOM_BOARD_OPEN, PromotionWebviewNativeResult.CUSTOM_BOARD_GOBACK,
                PromotionWebviewNativeResult.SPOT_OPEN, PromotionWebviewNativeResult.SPOT_GOBACK,
                PromotionWebviewNativeResult.DIRECT_OPEN, PromotionWebviewNativeResult.DIRECT_GOBACK};
        // The codes are stored as OPEN/GOBACK pairs in ordinal order; for example, type 2 is SPOT,
        // which gives index 4, so the codes are SPOT_OPEN (10) and SPOT_GOBACK (27).
        int index = customType.ordinal() * 2;
        Promotion.showCustomContents(customType, contentKey, null, viewListener(notifier, codes[index], codes[index + 1]));
    }

    private void jniGetViewInfo(int type, String contentKey, final long notifier) {
        Promotion.getViewInfo(customType(type), contentKey, null, new Promotion.PromotionViewInfoListener() {
            @Override
            public void onReceiveInfo(ResultAPI result, ArrayList<Promotion.PromotionViewInfo> viewInfo) {
                JSONArray info = new JSONArray();
                // The loop needs no null check because Promotion.getViewInfo always passes a list,
                // possibly empty.
                for (Promotion.PromotionViewInfo item : viewInfo) {
                    info.put(item.toJSON());
                }
                postInfo(notifier, result, info);
            }
        });
    }

    private void jniGetBadgeInfo(final long notifier) {
        Promotion.getBadgeInfo(null, new Promotion.PromotionBadgeInfoListener() {
            @Override
            public void onReceiveInfo(ResultAPI result, ArrayList<Promotion.PromotionBadge> badgeInfo) {
                JSONArray info = new JSONArray();
                // As with view info, the list is never null here.
                for (Promotion.PromotionBadge item : badgeInfo) {
                    info.put(item.toJSON());
                }
                postInfo(notifier, result, info);
            }
        });
    }

    private static PromotionCustomType customType(int type) {
        PromotionCustomType[] types = PromotionCustomType.values();
        // Negative or too large numbers fall back to VIEW instead of throwing.
        return type >= 0 && type < types.length ? types[type] : PromotionCustomType.VIEW;
    }

    /** CLOSED is reported as the OPEN code + 1, playback and go-back with their own codes. */
    private Promotion.PromotionViewListener viewListener(final long notifier, final PromotionWebviewNativeResult open,
                                                         final PromotionWebviewNativeResult goback) {
        return new Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(final ResultAPI result, PromotionViewResultType type) {
                // OPENED and NEED_TO_EXIT keep the OPEN code. For example, a news view (2) that
                // closes reports 3, and one that goes back reports 23.
                int event = open.getValue();
                if (type == PromotionViewResultType.CLOSED) {
                    event += 1;
                } else if (type == PromotionViewResultType.START_PLAYBACK) {
                    event = PromotionWebviewNativeResult.START_PLAYBACK.getValue();
                } else if (type == PromotionViewResultType.FINISH_PLAYBACK) {
                    event = PromotionWebviewNativeResult.FINISH_PLAYBACK.getValue();
                } else if (type == PromotionViewResultType.GOBACK) {
                    event = goback.getValue();
                }
                // event is reassigned above, so it is copied into a final local that the queued
                // task can capture.
                final int code = event;
                viewEx.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        jniPromotionViewNotifier(notifier, result.getErrorCode(), code);
                    }
                });
            }
        };
    }

    private void postInfo(final long notifier, final ResultAPI result, final JSONArray info) {
        viewEx.queueEvent(new Runnable() {
            @Override
            public void run() {
                // The JSON is turned into a string only when the queued task runs.
                jniPromotionInfoNotifier(notifier, result.getErrorCode(), info.toString());
            }
        });
    }

    /**
     * Implemented in the game's native library; the two notifiers take the pointer that the jni
     * call received.
     */
    private native void jniInitialize();
    private native void jniPromotionViewNotifier(long notifier, int errorCode, int event);
    private native void jniPromotionInfoNotifier(long notifier, int errorCode, String info);
}

package com.daldavel.module.offerwall;

import android.app.Activity;

import com.daldavel.module.hivepromotion.Promotion;
import com.daldavel.module.view.SurfaceViewWrapper;
import com.galvivo.ResultAPI;

/**
 * The offerwall module over the SDK's promotion offerwall. initialize reports the offerwall's
 * state (0 enabled, 1 disabled, 2 unknown, as PromotionUnityPlugin.getOfferwallState numbers
 * them); show opens the offerwall and reports its OPEN and CLOSED event codes
 * (Promotion.PromotionWebviewNativeResult). Native code drives it through the jni* methods, and
 * its results go back through the view's event queue.
 */
public class Offerwall {

    public interface OfferwallCB {
        void offerwallCallBack(int result);
    }

    public interface OfferwallRewardCB {
        void offerwallRewardCallBack(int firstInt, String firstText, int secondInt, String secondText, String thirdText, int thirdInt);
    }

    /**
     * Each constructor overwrites this, so getInstance returns the latest offerwall even if it was
     * never initialized.
     */
    private static Offerwall instance = null;

    protected Activity activity;
    private SurfaceViewWrapper viewEx;
    private OfferwallCB offerwallCB;
    private OfferwallRewardCB offerwallRewardCB;
    private boolean initState = false;

    public Offerwall(Activity activity) {
        this.activity = activity;
        instance = this;
    }

    public Offerwall(Activity activity, SurfaceViewWrapper viewEx) {
        this(activity);
        this.viewEx = viewEx;
        // Native code is told of this object only after viewEx is set, because the jni* results
        // are queued on viewEx.
        jniInitialize();
    }

    /** The offerwall that was created last, or null. */
    public static Offerwall getInstance() {
        return instance;
    }

    public boolean getInitState() {
        return initState;
    }

    /** userData is the SDK's additional promotion info (JSON); empty leaves it unchanged. */
    public void initialize(String userData, boolean useTestMode, OfferwallCB callback) {
        offerwallCB = callback;
        if (userData != null && !userData.isEmpty()) {
            Promotion.setAdditionalInfo(userData);
        }
        Promotion.OfferwallState state = Promotion.getOfferwallState();
        // Only ENABLED counts as initialized. UNKNOWN and DISABLED both leave initState false.
        initState = state == Promotion.OfferwallState.ENABLED;
        if (offerwallCB != null) {
            // The callback runs synchronously, before initialize returns.
            offerwallCB.offerwallCallBack(state == Promotion.OfferwallState.ENABLED ? 0
                    : state == Promotion.OfferwallState.UNKNOWN ? 2 : 1);
        }
    }

    public void initializeEx(String userData, boolean useTestMode, OfferwallCB callback, OfferwallRewardCB rewardCallback) {
        offerwallRewardCB = rewardCallback;
        initialize(userData, useTestMode, callback);
    }

    public void show() {
        Promotion.showOfferwall(null, new Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType type) {
                int event = Promotion.PromotionWebviewNativeResult.OFFERWALL_OPEN.getValue();
                if (type == Promotion.PromotionViewResultType.CLOSED) {
                    // CLOSED is reported as the OPEN code plus one. Any other result type reports
                    // the OPEN code.
                    event += 1;
                }
                if (offerwallCB != null) {
                    // On failure the SDK's error code goes through the same callback in place of
                    // the event code.
                    offerwallCB.offerwallCallBack(result.isSuccess() ? event : result.getErrorCode());
                }
            }
        });
    }

    /**
     * Native code calls this. The result is queued on viewEx so that the notifier runs on the
     * game's render thread. Only the two-argument constructor sets viewEx.
     */
    private void jniInitializeOfferwall(String userData, boolean useTestMode, final long notifier) {
        initialize(userData, useTestMode, new OfferwallCB() {
            @Override
            public void offerwallCallBack(final int result) {
                viewEx.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        jniOfferwallNotifier(notifier, result);
                    }
                });
            }
        });
    }

    private native void jniInitialize();
    private native void jniOfferwallNotifier(long notifier, int result);
}

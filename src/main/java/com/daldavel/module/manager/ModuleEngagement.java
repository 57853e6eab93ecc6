package com.daldavel.module.manager;

import android.app.Activity;

import com.galvivo.promotion.PromotionImpl;

/**
 * Hands the engagement links (interwork, intent) that a module's view meets to the SDK's user
 * engagement, which queues and runs them.
 */
public class ModuleEngagement {

    /** True when the SDK accepted the link. */
    public static boolean processHiveEngagement(Activity activity, String from, String url) {
        // Only the url reaches the SDK; activity and from are not used.
        return PromotionImpl.INSTANCE.processURI(url);
    }
}

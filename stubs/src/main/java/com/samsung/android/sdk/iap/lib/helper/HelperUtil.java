// Stand-in for the Samsung IAP library's HelperUtil: the stand-in store (IapHelper) is always present, so no install or update is needed.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;

public final class HelperUtil {
    private HelperUtil() {
    }

    /** 0 when the store is installed and up to date. */
    public static int checkAppsPackage(Context context) {
        return 0;
    }
}

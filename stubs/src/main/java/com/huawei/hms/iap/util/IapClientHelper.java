// Stand-in for HMS IAP's IapClientHelper: reads the answer of an IAP screen from its result intent.
package com.huawei.hms.iap.util;

import android.content.Intent;

import com.huawei.hms.iap.entity.OrderStatusCode;

public final class IapClientHelper {
    private IapClientHelper() {
    }

    public static int parseRespCodeFromIntent(Intent intent) {
        return intent == null ? OrderStatusCode.ORDER_STATE_FAILED
                : intent.getIntExtra("returnCode", OrderStatusCode.ORDER_STATE_FAILED);
    }

    public static String parseRespMessageFromIntent(Intent intent) {
        return intent == null ? "no result" : intent.getStringExtra("errMsg");
    }
}

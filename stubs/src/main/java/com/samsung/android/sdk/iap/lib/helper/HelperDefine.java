// Stand-in for the Samsung IAP library's HelperDefine.
package com.samsung.android.sdk.iap.lib.helper;

public final class HelperDefine {
    public enum OperationMode { OPERATION_MODE_TEST, OPERATION_MODE_PRODUCTION }

    private HelperDefine() {
    }
}

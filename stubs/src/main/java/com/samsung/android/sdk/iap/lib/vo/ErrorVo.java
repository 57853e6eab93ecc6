// Stand-in for the Samsung IAP library's ErrorVo: an error code (0 = none) and its message.
package com.samsung.android.sdk.iap.lib.vo;

public class ErrorVo {
    private int errorCode;
    private String errorString = "";

    public void setError(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }

    public String dump() {
        return "ErrorCode: " + errorCode + ", ErrorString: " + errorString;
    }
}

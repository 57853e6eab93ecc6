// Stand-in for HMS IAP's ConsumeOwnedPurchaseResult.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Status;

public class ConsumeOwnedPurchaseResult {
    private final int returnCode;
    private final String errMsg;
    private final Status status;

    public ConsumeOwnedPurchaseResult(int returnCode, String errMsg, Status status) {
        this.returnCode = returnCode;
        this.errMsg = errMsg;
        this.status = status;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public Status getStatus() {
        return status;
    }
}

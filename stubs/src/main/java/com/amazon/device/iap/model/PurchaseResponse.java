// Stand-in for the Amazon Appstore SDK's PurchaseResponse.
package com.amazon.device.iap.model;

public final class PurchaseResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

    private final RequestId requestId;
    private final UserData userData;
    private final Receipt receipt;
    private final RequestStatus requestStatus;

    public PurchaseResponse(RequestId requestId, UserData userData, Receipt receipt, RequestStatus requestStatus) {
        this.requestId = requestId;
        this.userData = userData;
        this.receipt = receipt;
        this.requestStatus = requestStatus;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public UserData getUserData() {
        return userData;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    @Override
    public String toString() {
        return "PurchaseResponse(" + requestStatus + ", receipt=" + receipt + ")";
    }
}

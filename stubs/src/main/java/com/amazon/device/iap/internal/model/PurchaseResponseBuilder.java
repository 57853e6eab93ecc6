// Stand-in for the Amazon Appstore SDK's PurchaseResponseBuilder.
package com.amazon.device.iap.internal.model;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

/**
 * Unlike the Amazon SDK's builder, this one has no setReceipt, so even a successful status builds
 * a response with a null receipt.
 */
public final class PurchaseResponseBuilder {
    private RequestId requestId;
    private PurchaseResponse.RequestStatus requestStatus;
    private UserData userData;

    public RequestId getRequestId() {
        return requestId;
    }

    public PurchaseResponseBuilder setRequestId(RequestId requestId) {
        this.requestId = requestId;
        return this;
    }

    public PurchaseResponse.RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public PurchaseResponseBuilder setRequestStatus(PurchaseResponse.RequestStatus requestStatus) {
        this.requestStatus = requestStatus;
        return this;
    }

    public UserData getUserData() {
        return userData;
    }

    public PurchaseResponseBuilder setUserData(UserData userData) {
        this.userData = userData;
        return this;
    }

    /** A built response carries no receipt. */
    public PurchaseResponse build() {
        return new PurchaseResponse(requestId, userData, null, requestStatus);
    }
}

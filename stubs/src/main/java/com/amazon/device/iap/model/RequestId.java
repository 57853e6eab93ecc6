// Stand-in for the Amazon Appstore SDK's RequestId: a unique id for one request.
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
    private final String id = UUID.randomUUID().toString();

    public RequestId() {
    }

    @Override
    public String toString() {
        return id;
    }
}

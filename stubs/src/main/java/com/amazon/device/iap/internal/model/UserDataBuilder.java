// Stand-in for the Amazon Appstore SDK's UserDataBuilder.
package com.amazon.device.iap.internal.model;

import com.amazon.device.iap.model.UserData;

public final class UserDataBuilder {
    private String userId;
    private String marketplace;

    public String getUserId() {
        return userId;
    }

    public UserDataBuilder setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getMarketplace() {
        return marketplace;
    }

    public UserDataBuilder setMarketplace(String marketplace) {
        this.marketplace = marketplace;
        return this;
    }

    public UserData build() {
        return new UserData(userId, marketplace);
    }
}

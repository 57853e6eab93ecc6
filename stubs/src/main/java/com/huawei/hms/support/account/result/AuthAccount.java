// Stand-in for HMS Account Kit's AuthAccount: a signed-in Huawei account.
package com.huawei.hms.support.account.result;

public final class AuthAccount {
    private final String unionId;
    private final String displayName;
    private final String avatarUriString;
    private final String accessToken;

    public AuthAccount(String unionId, String displayName, String avatarUriString, String accessToken) {
        this.unionId = unionId;
        this.displayName = displayName;
        this.avatarUriString = avatarUriString;
        this.accessToken = accessToken;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAvatarUriString() {
        return avatarUriString;
    }

    public String getAccessToken() {
        return accessToken;
    }
}

// Stand-in for HMS Account Kit's AccountAuthParamsHelper: builds AccountAuthParams.
package com.huawei.hms.support.account.request;

/**
 * Records no setting; the real params request each chosen field.
 */
public final class AccountAuthParamsHelper {
    public AccountAuthParamsHelper(AccountAuthParams params) {
    }

    public AccountAuthParamsHelper setId() {
        return this;
    }

    public AccountAuthParamsHelper setAccessToken() {
        return this;
    }

    public AccountAuthParamsHelper setProfile() {
        return this;
    }

    public AccountAuthParamsHelper setCarrierId() {
        return this;
    }

    public AccountAuthParams createParams() {
        return new AccountAuthParams();
    }
}

// Stand-in for HMS Account Kit's AccountAuthParams: what a sign-in asks for (the stand-in sign-in gives every field).
package com.huawei.hms.support.account.request;

public final class AccountAuthParams {
    public static final AccountAuthParams DEFAULT_AUTH_REQUEST_PARAM = new AccountAuthParams();

    AccountAuthParams() {
    }
}

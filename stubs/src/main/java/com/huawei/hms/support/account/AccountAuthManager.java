// Stand-in for HMS Account Kit's AccountAuthManager: the device has no Huawei account unless a test sets one with setTestAccount.
package com.huawei.hms.support.account;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;
import com.huawei.hms.support.api.client.Status;

public final class AccountAuthManager {
    /** Status code of a sign-in the user left without signing in. */
    private static final int SIGN_IN_CANCELLED = 2012;

    private static volatile AuthAccount testAccount;

    private AccountAuthManager() {
    }

    /** Test hook: the account signed in on this device (null: none). */
    public static void setTestAccount(AuthAccount account) {
        testAccount = account;
    }

    public static AuthAccount testAccount() {
        return testAccount;
    }

    public static AccountAuthService getService(Activity activity, AccountAuthParams params) {
        return new AccountAuthService();
    }

    /** The sign-in screen answers with the device's account, or as cancelled when there is none. */
    public static Task<AuthAccount> parseAuthResultFromIntent(Intent intent) {
        AuthAccount account = testAccount;
        return account != null ? Task.forResult(account)
                : Task.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "sign in cancelled", null)));
    }
}

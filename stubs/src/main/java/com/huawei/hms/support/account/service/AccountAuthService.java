// Stand-in for HMS Account Kit's AccountAuthService: signs in the account a test set with AccountAuthManager.setTestAccount; without one, as on a device without HMS Core, there is none.
package com.huawei.hms.support.account.service;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.api.client.Status;

public final class AccountAuthService {
    /** Status code of a silent sign-in that found no signed-in account. */
    private static final int SIGN_IN_REQUIRED = 2001;

    public AccountAuthService() {
    }

    public Task<AuthAccount> silentSignIn() {
        AuthAccount account = AccountAuthManager.testAccount();
        return account != null ? Task.forResult(account)
                : Task.forException(new ApiException(new Status(SIGN_IN_REQUIRED, "sign in required", null)));
    }

    public Task<Void> signOut() {
        return Task.forResult(null);
    }

    /** The sign-in screen; its answer is read with AccountAuthManager.parseAuthResultFromIntent. */
    public Intent getSignInIntent() {
        return new Intent("com.huawei.hms.account.SIGN_IN");
    }
}

package com.daldavel.module.activeuser.useragree;

/**
 * Told the outcome of the user-agreement (terms) flow, with the code the SDK reports.
 */
public interface UserAgreeNotifier {
    void onUserAgreeResult(int result);
}

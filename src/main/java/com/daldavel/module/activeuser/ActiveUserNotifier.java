package com.daldavel.module.activeuser;

/**
 * Told the result of ActiveUser.start: 0 when the device got its DID, 1 otherwise.
 */
public interface ActiveUserNotifier {
    void onActiveUserResult(int result);
}

// Stand-in for the ONE store IAP SDK (v17)'s IapResult.
package com.onestore.iap.api;

public enum IapResult {
    RESULT_USER_CANCELED,
    RESULT_NEED_LOGIN,
    RESULT_ITEM_NOT_OWNED
}

/*
 * Public entry point that forwards share requests and runtime user-permission requests to
 * PlatformHelperImpl. Each call is wrapped in called and return log entries under TAG. Results
 * come back only through the listener interfaces.
 */
package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.platformhelper.PlatformHelperImpl
import com.galvivo.platformhelper.PlatformShare

object PlatformHelper {
    val TAG: String = "PlatformHelper"

    fun share(platformShare: PlatformShare, listener: PlatformHelperListener) {
        // Unlike the permission view request, neither method here logs its arguments.
        LoggerImpl.apiCalledLog(TAG, "")
        PlatformHelperImpl.share(platformShare, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun requestUserPermissions(requests: List<String>, listener: RequestUserPermissionsListener) {
        LoggerImpl.apiCalledLog(TAG, "")
        PlatformHelperImpl.requestUserPermissions(requests, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    interface PlatformHelperListener {
        /**
         * The flag is nullable, so a listener sees three cases: true, false or null.
         */
        fun onShare(isSuccess: Boolean?)
    }

    interface RequestUserPermissionsListener {
        /**
         * The granted and denied lists may each be null, and so may any entry inside them.
         */
        fun onRequestUserPermissions(
            result: com.galvivo.ResultAPI?,
            granted: List<String?>?,
            denied: List<String?>?
        )
    }
}

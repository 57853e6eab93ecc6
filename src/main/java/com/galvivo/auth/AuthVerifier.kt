package com.galvivo.auth

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Verifier

/**
 * Starts a verification session: the device state is captured when the session starts, and the
 * later checks compare the stored state against it.
 */
internal object AuthVerifier {
    fun startSession(isV4: Boolean) {
        LoggerImpl.d("Auth", "[AuthVerifier] startSession, isV4: $isV4")
        // For v1 only the log line is written; the device check runs for v4 alone.
        if (isV4) AuthV4Verifier.checkDeviceChanged()
    }
}

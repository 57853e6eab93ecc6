package com.galvivo.base

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.installreferrer.ReferrerService

/**
 * Asks Google Play for the referrer the app was installed from. A referrer found is kept in
 * Property ("auth.referrer", which the SDK's requests read) and sent by ReferrerService.
 */
fun referrerStartTask(context: Context, provider: HiveInitProvider) {
    val client = InstallReferrerClient.newBuilder(context).build()
    // The callback arrives later, asynchronously; this function returns at once.
    client.startConnection(object : InstallReferrerStateListener {
        override fun onInstallReferrerSetupFinished(responseCode: Int) {
            LoggerImpl.d("InstallReferrer", "setup finished: $responseCode")
            val referrer = if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                try {
                    // Reading can throw even after a successful setup; that is treated as no
                    // referrer.
                    client.installReferrer.installReferrer
                } catch (e: Exception) {
                    LoggerImpl.w("InstallReferrer", e.toString())
                    null
                }
            } else null
            // Closed on every setup result, whether or not a referrer was read.
            client.endConnection()
            // With no referrer, nothing is stored or sent, and any earlier stored value stays.
            if (!referrer.isNullOrBlank()) {
                Property.INSTANCE.setValue("auth.referrer", referrer)
                // Written to disk at once rather than waiting for another save.
                Property.INSTANCE.writeProperties()
                ReferrerService.SendToReferrer(context)
            }
        }

        // A disconnect is ignored; no reconnect is attempted.
        override fun onInstallReferrerServiceDisconnected() {}
    })
}

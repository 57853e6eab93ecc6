package com.galvivo.authv4

import com.galvivo.Configuration
import com.galvivo.analytics.logger.LoggerImpl

/**
 * Logs the versions of Hive Core, hiveprotocol and Hive SDK.
 * If the app uses any other libraries that need a reference version, also logs them.
 *
 * @see Configuration.referenceSDKVersion
 */
internal fun logVersions() {
    LoggerImpl.i("Hive", StringBuilder().apply {
        append("\n\n=== Hive Core Version ===")
        // These two versions are fixed strings. They are not read from Configuration.
        append("\nHive Core = 16.3.2")
        append("\nHive Protocol = 16.3.2")
        append("\n\n=== SDK Version ===")
        append("\n\nHive SDK = ${Configuration.getHiveSDKVersion()}")
        // The reference line is added only when the version string is non-empty.
        if (Configuration.getReferenceSDKVersion().isNotEmpty()) {
            append("\n${Configuration.getReferenceSDKVersion()}")
        }
        append("\n")
    }.toString())
}

/*
 * Gathers device and OS facts such as Android ID, locale country and language, OS version, API
 * level, CPU type, model and permission state. Country and language are read from the default
 * Locale once and cached in private fields until a non-blank value is stored. Lookups that need
 * HiveCoreInitProvider.initContext return null or false when they throw, and log a warning instead
 * of propagating the error.
 */
package com.prilerex.hivecore

import android.os.Build
import android.provider.Settings
import androidx.core.content.PermissionChecker
import java.util.Locale

internal object Platform {
    /**
     * Cache for getLanguage and getCountry; null or blank means the value is read again on the
     * next call.
     */
    private var deviceLanguage: String? = null
    private var deviceCountry: String? = null
    /**
     * Returns null and logs a warning if the Settings lookup throws.
     */
    fun getAndroidId(): String? {
        return try {
            Settings.Secure.getString(HiveCoreInitProvider.initContext.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            Logger.coreLog( "[Platform] getAndroidId() Exception : $e", Logger.LogType.Warning)
            null
        }
    }

    @Deprecated("v4.15.3")
    fun getMdn(): String? {
        // Always returns null and only logs.
        return null.also { Logger.coreLog( "[Platform] getMdn() default null") }
    }

    @Deprecated("v4.0.0")
    fun getMacAddress(): String? {
        return null.also { Logger.coreLog( "[Platform] getMacAddress() default null") }
    }

    fun getCountry(): String? {
        // If reading fails, the previous value is kept; a blank result is stored but read again
        // next time.
        if (deviceCountry.isNullOrBlank()) {
            try {
                // Locale.US keeps the case conversion free of locale-specific rules such as
                // Turkish dotted and dotless i.
                deviceCountry = Locale.getDefault().country.uppercase(Locale.US).also {
                    if (it.isBlank()) Logger.coreLog( "[Platform] getCountry() Error : Country is Empty")
                }
            } catch (e: Exception) {
                Logger.coreLog( "[Platform] getCountry() Exception : $e", Logger.LogType.Warning)
            }
        }

        return deviceCountry
    }

    fun getLanguage(): String? {
        if (deviceLanguage.isNullOrBlank()) {
            try {
                deviceLanguage = Locale.getDefault().language.lowercase(Locale.US).also {
                    if (it.isBlank()) Logger.coreLog( "[Platform] getLanguage() Error : Language is Empty")
                }
                // Java reports Indonesian with the legacy code "in", which is mapped to the ISO
                // code "id".
                if (deviceLanguage == "in") deviceLanguage = "id"
            } catch (e: Exception) {
                Logger.coreLog( "[Platform] getLanguage() Exception : $e", Logger.LogType.Warning)
            }
        }

        return deviceLanguage
    }

    fun getOsVersion(): String {
        return Build.VERSION.RELEASE
    }

    fun getOsAPILevel(): Int {
        return Build.VERSION.SDK_INT
    }

    fun getCpuType(): String {
        val cpuType = "unknown"
        System.getProperty("os.arch")?.also {
            // The first match wins, so "armeabi-v7" is tested before the broader "armeabi"; e.g.
            // "x86_64" gives "x86" and "armv7l" gives "armv7".
            return when {
                it.contains("armeabi-v7") -> "armeabi-v7a"
                it.contains("armeabi") -> "armeabi"
                it.contains("86") -> "x86"
                it.contains("mips") -> "mips"
                it.contains("aarch64") || it.contains("arm64-v8a") -> "aarch64"
                it.contains("armv7") -> "armv7"
                else -> cpuType
            }
        }
        return cpuType
    }

    fun getDeviceModel(): String {
        return Build.MODEL
    }

    fun isGrantedPermission(permission: String): Boolean {
        return try {
            // Grants if either the calling process or this app holds the permission; any exception
            // yields false.
            PermissionChecker.checkCallingOrSelfPermission(HiveCoreInitProvider.initContext, permission) == PermissionChecker.PERMISSION_GRANTED
        } catch (e: Exception) {
            Logger.coreLog( "[Platform] isGrantedPermission() Exception : $e", Logger.LogType.Warning)
            false
        }
    }

    fun getPlatform(): String {
        return "A"
    }
}

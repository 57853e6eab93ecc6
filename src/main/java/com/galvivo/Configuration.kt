/*
 * Exposes the SDK's settings as a singleton whose getters and setters forward to
 * ConfigurationImpl, which holds the values; this object itself keeps only its tag, the
 * ForceHiveSDK flag and the resource name. Its init block copies the SDK version constant into the
 * core library's configuration the first time the object is touched, before any member runs.
 * updateServerId, updateGameLanguage, setConfigurations and getMetaData wrap their work in called
 * and return log entries. The two update methods also refresh promotion data and notify push after
 * storing the new value. The context accessors choose between the recent activity and the context
 * kept by the init provider.
 */
package com.galvivo

import android.content.Context

import com.prilerex.hivecore.Configuration.HIVELanguage
import com.prilerex.hivecore.Configuration.ZoneType
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.push.PushImpl
import com.galvivo.ui.Configuration.HiveOrientation
import com.galvivo.ui.Configuration.HiveTheme

import org.json.JSONArray

object Configuration {
    /**
     * Resolves to the simple class name, "Configuration", and tags the called and return log
     * entries of this object's logged methods; setConfigurations uses AuthV4's tag instead.
     */
    val TAG: String = Configuration::class.java.simpleName

    init {
        // Runs once on first access, so the core library reports the same version as
        // getHiveSDKVersion without a separate setup call.
        com.prilerex.hivecore.Configuration.sdkVersion = Const.HIVE_SDK_VERSION
    }

    fun getHiveSDKVersion(): String = Const.HIVE_SDK_VERSION

    fun getReferenceSDKVersion(): String = ConfigurationImpl.getReferenceSDKVersion()

    fun getAppId(): String = ConfigurationImpl.appId

    fun setAppId(appId: String) {
        ConfigurationImpl.appId = appId
    }

    fun getZone(): ZoneType = ConfigurationImpl.zone

    fun setZone(zone: ZoneType) {
        ConfigurationImpl.zone = zone
    }

    fun getServerId(): String = ConfigurationImpl.serverId

    fun setServerId(serverId: String) {
        ConfigurationImpl.serverId = serverId
    }

    /**
     * The id is stored before Promotion.updatePromotionData and PushImpl.onUpdateServerId run, so
     * both run after the new value is in place; setServerId alone stores it without those
     * refreshes or log entries.
     */
    fun updateServerId(serverId: String) {
        LoggerImpl.apiCalledLog(TAG, serverId)
        setServerId(serverId)
        Promotion.updatePromotionData()
        PushImpl.onUpdateServerId()

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Without these JvmName annotations the property's accessors would compile to getUseLog and
     * setUseLog, clashing with the explicit functions of the same JVM signature; Java callers see
     * useLog() and useLog(boolean) instead.
     */
    @get:JvmName("useLog")
    @set:JvmName("useLog")
    var useLog: Boolean
        get() = getUseLog()
        set(value) = setUseLog(value)

    fun getUseLog(): Boolean = ConfigurationImpl.useLog

    fun setUseLog(useLog: Boolean) {
        ConfigurationImpl.useLog = useLog
    }

    fun setAgeGateU13(ageGateU13: Boolean) {
        ConfigurationImpl.ageGateU13 = ageGateU13
    }

    fun getAgeGateU13(): Boolean = ConfigurationImpl.getAgeGateU13()

    fun getPermissions(): Map<HIVEPermissionType, Any>? = ConfigurationImpl.permissions

    fun setPermissions(permissions: Map<HIVEPermissionType, Any>) {
        ConfigurationImpl.setPermissions(permissions)
    }

    fun getCompany(): String = ConfigurationImpl.company

    fun setCompany(value: String) {
        ConfigurationImpl.company = value
    }

    fun getCompanyIndex(): Int = ConfigurationImpl.companyIndex

    fun setCompanyIndex(value: Int) {
        ConfigurationImpl.companyIndex = value
    }

    var channel: String
        get() = ConfigurationImpl.channel
        set(value) {
            ConfigurationImpl.channel = value
        }

    val hiveCountry: String
        get() = ConfigurationImpl.hiveCountry

    /**
     * Converts the stored time zone with toString, so callers get text whatever type
     * ConfigurationImpl keeps.
     */
    val hiveTimeZone: String
        get() = ConfigurationImpl.hiveTimeZone.toString()

    fun getHttpConnectTimeout(): Int = ConfigurationImpl.httpConnectTimeout

    fun setHttpConnectTimeout(httpConnectTimeout: Int) {
        ConfigurationImpl.httpConnectTimeout = httpConnectTimeout
    }

    fun getHttpReadTimeout(): Int = ConfigurationImpl.httpReadTimeout

    fun setHttpReadTimeout(httpReadTimeout: Int) {
        ConfigurationImpl.httpReadTimeout = httpReadTimeout
    }

    fun getMaxGameLogSize(): Int = ConfigurationImpl.maxGameLogSize

    fun setMaxGameLogSize(maxGameLogSize: Int) {
        ConfigurationImpl.maxGameLogSize = maxGameLogSize
    }

    fun getTrackers(): JSONArray? = ConfigurationImpl.trackers

    fun setTrackers(trackers: JSONArray) {
        ConfigurationImpl.trackers = trackers
    }

    /**
     * Returns the parsed configuration as a map, or null if the configuration file could not be parsed.
     */
    fun getConfiguration(): Map<String, Any?>? {
        // Parses the XML configuration file on each call; toMap is reached only when the parse
        // reports success, so a failed parse yields null and no map is built.
        return if (ConfigurationImpl.parseXmlConfigurationFile()) {
            ConfigurationImpl.toMap()
        } else {
            null
        }
    }

    fun getQqAppId(): String = ConfigurationImpl.qqAppId

    fun getVkAppId(): String = ConfigurationImpl.vkAppId

    fun setVkAppId(appId: String) {
        ConfigurationImpl.vkAppId = appId
    }

    fun getWechatAppId(): String = ConfigurationImpl.wechatAppId

    fun getWechatAppSecret(): String = ConfigurationImpl.wechatAppSecret

    fun getWechatPaymentKey(): String = ConfigurationImpl.wechatPaymentKey

    fun getSystemUI(): Int = ConfigurationImpl.systemUI

    fun setSystemUI(systemUI: Int) {
        ConfigurationImpl.systemUI = systemUI
    }

    fun getExitEventEnabled(): Boolean = ConfigurationImpl.exitEventEnabled

    fun getFacebookPermissions(): List<String>? = ConfigurationImpl.facebookPermissions

    fun setFacebookPermissions(facebookPermissions: List<String>?) {
        ConfigurationImpl.facebookPermissions = facebookPermissions
    }

    @Deprecated("4.16.2, GCPSDK4-906")
    fun setHivePermissionViewOn(isOn: Boolean) {
        ConfigurationImpl.setHivePermissionViewOn(isOn)
    }

    @Deprecated("4.16.2, GCPSDK4-906")
    fun getPermissionViewData(language: HIVELanguage): Permission.PermissionViewData? =
        ConfigurationImpl.getPermissionViewData(language)

    /**
     * Returns the most recent activity if one is available, otherwise the context kept by the init provider.
     */
    fun getContext(): Context {
        // Prefers the latest activity once activities are tracked, because an activity context is
        // needed for UI work. Before that, falls back to the context stored by the init provider.
        return if (HiveActivity.isActivityInitialized()) {
            HiveActivity.getRecentActivity()
        } else {
            HiveCoreInitProvider.getInitContext()
        }
    }

    fun setContext(value: Context) {
        // Keeps the application context when it is non-null, so the stored reference does not hold
        // an activity; a null application context falls back to the given context itself.
        HiveCoreInitProvider.setInitContext(value.applicationContext ?: value)
    }

    /**
     * Same renaming as useLog: the JVM names context() and context(Context) avoid clashing with
     * getContext and setContext.
     */
    @get:JvmName("context")
    @set:JvmName("context")
    var context: Context
        get() = getContext()
        set(value) = setContext(value)

    /** Read the provider keys from [sdkLocalPropFilePath] even in a release build. */
    var ForceHiveSDK: Boolean = false

    /** True in a debuggable build of the app: provider keys then come from [sdkLocalPropFilePath]. */
    val isDevelopment: Boolean
        get() = (getContext().applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /** The developer's own settings file (hive_config format) in the app's files directory. */
    val sdkLocalPropFilePath: String
        get() = java.io.File(getContext().filesDir, "hive_config_local.xml").path

    /** The app's shipped settings (the raw resource hive_config). */
    val sdkMetaDataFilePath: String = "hive_config"

    fun getGameLanguage(): String = ConfigurationImpl.getHiveLanguage()

    fun setGameLanguage(value: String) {
        ConfigurationImpl.setHiveLanguage(value, false)
    }

    /**
     * Same sequence as updateServerId: the language is stored through setGameLanguage first, then
     * promotion data is refreshed and push is told of the change, between the called and return
     * log entries.
     */
    fun updateGameLanguage(language: String) {
        LoggerImpl.apiCalledLog(TAG, language)
        setGameLanguage(language)
        Promotion.updatePromotionData()
        PushImpl.onUpdateGameLanguage()

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmName("getHiveTheme")
    fun getHiveTheme(): HiveTheme = ConfigurationImpl.hiveTheme

    @JvmName("setHiveTheme")
    fun setHiveTheme(value: HiveTheme) {
        ConfigurationImpl.hiveTheme = value
    }

    fun getHiveCertificationKey(): String = ConfigurationImpl.hiveCertificationKey

    fun setHiveCertificationKey(hiveCertificationKey: String) {
        ConfigurationImpl.hiveCertificationKey = hiveCertificationKey
    }

    /**
     * Logs under AuthV4.TAG; for configType adjustKey and value "k1" the logged parameter is
     * "configType: adjustKey, value: k1".
     */
    fun setConfigurations(configType: HiveConfigType, value: String) {
        val param = "configType: ${configType.value}, value: $value"
        LoggerImpl.apiCalledLog(AuthV4.TAG, param)
        ConfigurationImpl.setConfigurations(configType, value)

        LoggerImpl.apiReturnLog(AuthV4.TAG, "")
    }

    /**
     * Exposes the orientation as its string value; setHiveOrientation goes the other way, mapping
     * a string to the enum through HiveOrientation.getEnum before storing it.
     */
    val hiveOrientation: String
        get() = ConfigurationImpl.hiveOrientation.value

    fun setHiveOrientation(value: String) {
        val enumValue = HiveOrientation.getEnum(value)
        ConfigurationImpl.hiveOrientation = enumValue
    }

    val analyticsSendLimit: Int
        get() = ConfigurationImpl.analyticsSendLimit

    fun setAnalyticsSendLimit(limit: Int) {
        ConfigurationImpl.analyticsSendLimit = limit
    }

    val analyticsQueueLimit: Int
        get() = ConfigurationImpl.analyticsQueueLimit

    fun setAnalyticsQueueLimit(limit: Int) {
        ConfigurationImpl.analyticsQueueLimit = limit
    }

    val analyticsSendCycleSeconds: Float
        get() = ConfigurationImpl.analyticsSendCycleSeconds

    fun setAnalyticsSendCycleSeconds(seconds: Float) {
        ConfigurationImpl.analyticsSendCycleSeconds = seconds
    }

    /**
     * The metadata for [key] is delivered to [listener].
     */
    fun getMetaData(key: String, forceReload: Boolean, listener: GetMetaDataListener) {
        // Only the listener is written to the log, through its toString via %s; key and
        // forceReload are passed on but not logged.
        val param: String = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, param)
        ConfigurationImpl.getMetaData(key, forceReload, listener)

        // The return entry is written when getMetaData returns; it does not itself show that the
        // listener has been called.
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun getHiveCommunityUrl(): String = ConfigurationImpl.hiveCommunityUrl

    fun setHiveCommunityUrl(value: String) {
        ConfigurationImpl.hiveCommunityUrl = value
    }

    fun getUseHercules(): Boolean = ConfigurationImpl.useHercules

    fun setUseHercules(value: Boolean) {
        ConfigurationImpl.useHercules = value
    }

    /**
     * @deprecated 4.16.2, GCPSDK4-906
     */
    @Deprecated("4.16.2, GCPSDK4-906")
    enum class HIVEPermissionType(val value: String) {
        SDWRITE("sdwrite");
    }

    /**
     * @property SIGN_IN       로그인 UI
     * @property CONNECT       계정연동 UI
     * @property ACHIEVEMENT   업적 UI
     * @property SYNC_ACCOUNT  계정동기화 UI
     */
    enum class HIVECustomUIType(val value: String) {
        SIGN_IN("signIn"),
        CONNECT("connect"),
        ACHIEVEMENT("achievement"),
        SYNC_ACCOUNT("syncAccount");
    }

    /**
     * Each constant's name equals its value string, so configType.value in setConfigurations' log
     * matches the constant name, e.g. singularKey logs as "singularKey".
     */
    enum class HiveConfigType(val value: String) {
        googleServerClientId("googleServerClientId"),
        wechatSecret("wechatSecret"),
        wechatPaymentKey("wechatPaymentKey"),
        adjustKey("adjustKey"),
        adjustSecretId("adjustSecretId"),
        adjustInfo1("adjustInfo1"),
        adjustInfo2("adjustInfo2"),
        adjustInfo3("adjustInfo3"),
        adjustInfo4("adjustInfo4"),
        singularKey("singularKey"),
        appsflyerKey("appsflyerKey")
    }

    /**
     * Both the result and the data may arrive as null, so implementations must handle either being
     * absent.
     */
    interface GetMetaDataListener {
        fun onGetMetaData(result: ResultAPI?, data: String?)
    }

}

/*
 * Holds the SDK's runtime configuration in one shared object. At initialization it reads a raw XML
 * resource named hive_config into JSON and copies its "properties" values into the core
 * Configuration, the UI settings and its own private fields. Public setters write to the same
 * places and flag the key in mapChangedByAPI. parseXmlConfigurationFile skips any flagged key, so
 * values set in code win over the file even if the file is parsed again. Provider settings for
 * sign-in services and trackers come from a "providers" element, or are built from the flat fields
 * when it is absent, and are cached lazily and handed to HiveLifecycle.
 */
package com.galvivo.configuration

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import android.util.Log

import com.adjust.sdk.Adjust
import com.appsflyer.AppsFlyerLib
import com.daldavel.module.adapter.LegacyModuleApater
import com.facebook.FacebookSdk
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Configuration.HIVELanguage
import com.prilerex.hivecore.Configuration.ZoneType
import com.galvivo.Configuration.GetMetaDataListener
import com.galvivo.Configuration.HIVEPermissionType
import com.galvivo.Configuration.HiveConfigType
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Network
import com.galvivo.base.Android
import com.galvivo.base.Android.jsonOptString
import com.galvivo.base.Property
import com.galvivo.permission.PermissionImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Configuration.HiveOrientation
import com.galvivo.ui.Configuration.HiveTheme
import com.galvivo.ui.Resource
import com.galvivo.ui.Util
import com.galvivo.userengagement.DeferredDeeplinkActivity

import java.util.Locale
import java.util.Properties

import org.json.JSONArray
import org.json.JSONObject

/**
 * This is a single shared instance, and its init block parses the config file. The first use of
 * any member therefore needs com.galvivo.Configuration to already hold a context; otherwise the
 * parse logs an error and returns before any value is applied.
 */
object ConfigurationImpl {
    /**
     * This is the parsed "properties" object of hive_config. It stays an empty JSONObject if
     * parsing fails before it is assigned, so every opt* read then yields its default.
     */
    private var hiveConfigProperties: JSONObject = JSONObject()
    /**
     * This value is computed on first read and never recomputed. A later parse that replaces
     * hiveConfigProperties does not change which providers object this cache holds.
     */
    private val hiveConfigProviders: JSONObject by lazy {
        // Uses the file's own providers element when present; otherwise builds one from the legacy
        // flat fields.
        if (hiveConfigProperties.optJSONObject("providers") != null)
            hiveConfigProperties.optJSONObject("providers")
        else
            getProvidersFromHiveConfig()
    }
    var peppermintInitAppId = ""
    private var _qqAppId = ""
    private var _vkAppId = ""
    private var _exitEventEnabled: Boolean = false
    private var _facebookPermissions: List<String>? = null
    private var _wechatAppId = ""
    private var _wechatAppSecret = ""
    private var _wechatPaymentKey = ""
    private var _googleServerClientId = ""
    private var _signInAppleServiceId = ""
    /**
     * Starts as an empty map. parseXmlConfigurationFile replaces it with a map that always holds
     * SDWRITE, unless setPermissions was called first.
     */
    private var _permissions: Map<HIVEPermissionType, Any> = mutableMapOf()
    /**
     * The default of 50 matches the fallback used when the file omits maxGameLogSize.
     */
    private var _maxGameLogSize = 50
    /**
     * Holds the tracker entries as parsed by parseXmlConfigurationFile, which wraps a single
     * tracker object into a one-element array.
     */
    private var trackersJsonArray = JSONArray()
    private var _hivePermissionViewOn = true
    /**
     * Per-key flag, keyed by ConfigKeys.value, that turns true once a public setter writes that
     * key. parseXmlConfigurationFile only applies a file value when its flag is exactly false, so
     * a key missing from this map would never be loaded from the file.
     */
    private val mapChangedByAPI = mutableMapOf<String, Boolean>()

    /**
     * Reports whether the class can be loaded by name. Only Exception subclasses such as
     * ClassNotFoundException yield false; Errors raised while loading propagate to the caller.
     */
    private fun findClassForName(className: String): Boolean {
        var isExist = false
        try {
            Class.forName(className)
            isExist = true
        } catch (e: Exception) {
            isExist = false
        }
        return isExist
    }

    /**
     * Builds a newline-separated list of third-party SDK versions. Each entry sits in its own try
     * block that catches Throwable, so a library missing at runtime (typically a
     * NoClassDefFoundError) drops only its own line instead of failing the whole report.
     */
    fun getReferenceSDKVersion(): String {
        var referenceSDKVersion = ""

        try {
            referenceSDKVersion += "Facebook SDK = ${FacebookSdk.getSdkVersion()}" + "\n"
        } catch (e: Throwable) {}

        try {
            referenceSDKVersion += try {
                // The Play services version comes from the app manifest meta-data, not from a
                // library call. A missing key gives -1, and any value that is not positive omits
                // the line, as does a failure such as null metaData.
                val ai = com.galvivo.Configuration.getContext().packageManager.getApplicationInfo(com.galvivo.Configuration.getContext().packageName, PackageManager.GET_META_DATA)
                val bundle = ai.metaData
                val version = bundle.getInt("com.google.android.gms.version", -1)
                if (version > 0) "Google Play Service SDK = " + "$version" + "\n" else ""
            } catch (e: Exception) { "" } catch (e: Throwable) { "" }
        } catch (e: Throwable) {}

        try {
            // The Singular and WeChat entries are fixed text, not queried from the libraries.
            referenceSDKVersion += "Singular SDK = " + "12.0.8" + "\n"
        } catch (e: Throwable) {}

        try {
            referenceSDKVersion += "Adjust SDK = " + Adjust.getSdkVersion() + "\n"
        } catch (e: Throwable) {}

        try {
            referenceSDKVersion += "Appsflyer SDK = " + AppsFlyerLib.getInstance().sdkVersion + "\n"
        } catch (e: Throwable) {}

        try {
            val properties = Properties()
            // The version is read from a properties resource on the class path. If the resource is
            // absent, the load throws and the line is skipped.
            properties.load(com.galvivo.Configuration.getContext().classLoader.getResourceAsStream("firebase-analytics.properties"))
            referenceSDKVersion += "Firebase Analytics SDK = " + properties.getProperty("version") + "\n"
        } catch (e: Throwable) {}

        try {
            // This last entry carries no trailing newline, unlike the others.
            referenceSDKVersion += "Wechat SDK = " + "android 6.8.0"
        } catch (e: Throwable) {}

        return referenceSDKVersion
    }

    val peppermintNativeVersion: String get() = "Hive v.${Configuration.sdkVersion}"

    /**
     * Kotlin initializes object members in declaration order, so this runs after all backing
     * fields above are set. The flags must be reset before the parse, because the parse only
     * applies keys whose flag is false.
     */
    init {
        resetTableForChangedValueByAPI()
        parseXmlConfigurationFile()
    }

    private fun resetTableForChangedValueByAPI() {
        mapChangedByAPI.clear()
        // Seeds a false flag for every key, including TRACKER and GAME_LANGUAGE, which the parse
        // never checks. Each lookup in parseXmlConfigurationFile therefore finds a Boolean rather
        // than null.
        ConfigKeys.values().forEach { mapChangedByAPI[it.value] = false }
    }

    /**
     * Reads and writes go straight to the core Configuration. Writing also flags the key, so the
     * file can no longer overwrite it; the other tracked setters below follow the same pattern.
     */
    var appId: String
        get() = Configuration.appId
        set(value) {
            Configuration.appId = value
            mapChangedByAPI[ConfigKeys.APP_ID.value] = true
        }

    var zone: ZoneType
        get() = Configuration.zone
        set(value) {
            Configuration.zone = value
            mapChangedByAPI[ConfigKeys.ZONE.value] = true
        }

    /**
     * The id is stored before the side-effect logs are sent, so the new value is already in place
     * when they run.
     */
    var serverId: String
        get() = Configuration.serverId
        set(value) {
            Configuration.serverId = value
            mapChangedByAPI[ConfigKeys.SERVER_ID.value]= true
            // The funnel log is sent only once AuthV4Impl reports setup. A server-select log is
            // also sent whenever the current account has a non-empty vid, independent of that
            // check.
            if (AuthV4Impl.isSetup()) {
                AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SELECT_SERVER)
            }
            val vid = HiveLifecycle.getAccount().vid
            if (vid != null && vid.isNotEmpty()) {
                AnalyticsImpl.sendLoginServerSelectLog()
            }
        }

    /**
     * Read-only from outside and set only by the file, so its flag stays false and the file value
     * is applied on every parse.
     */
    val qqAppId: String
        get() = _qqAppId

    var vkAppId: String
        get() = _vkAppId
        set(value) {
            _vkAppId = value
            mapChangedByAPI[ConfigKeys.VKAPP_ID.value] = true
        }

    var wechatAppId: String
        get() = _wechatAppId
        set(value) {
            _wechatAppId = value
            mapChangedByAPI[ConfigKeys.WECHATAPP_ID.value] = true
        }

    var wechatAppSecret: String
        get() = _wechatAppSecret
        set(value) {
            _wechatAppSecret = value
            mapChangedByAPI[ConfigKeys.WECHATAPP_SECRET.value] = true
        }

    var wechatPaymentKey: String
        get() = _wechatPaymentKey
        set(value) {
            _wechatPaymentKey = value
            mapChangedByAPI[ConfigKeys.WECHATPAYMENT_KEY.value] = true
        }

    var googleServerClientId: String
        get() = _googleServerClientId
        set(value) {
            _googleServerClientId = value
            mapChangedByAPI[ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value] = true
        }

    /**
     * Replaces the provider entry named serviceName inside the file's providers object with the
     * parsed trackerData. Null or empty data returns early, and unparsable data is logged and
     * stored as an empty object. If the properties have no providers object, the put throws and
     * the exception is only logged.
     */
    fun setProvidersWithTracker(serviceName: String, trackerData: String?) {

        if (trackerData.isNullOrEmpty()) {
            LoggerImpl.d("setProvidersWithTracker, data is empty")
            return
        }

        var trackerSettingsJson: JSONObject = JSONObject()

        try {
            trackerSettingsJson = JSONObject(trackerData)
        } catch (e: Exception) {
            LoggerImpl.d("setProvidersWithTracker, json parse exception : ${e}")
        }

        try {
            // The lazy cache holds this same providers object, so entries written here show up
            // through it as long as hiveConfigProperties has not been replaced since the cache was
            // filled.
            hiveConfigProperties.optJSONObject("providers").put(serviceName, trackerSettingsJson)
            LoggerImpl.d("setProvidersWithTracker, rewrite tracker settings(${serviceName}) : ${trackerSettingsJson}")
        } catch (e: Exception) {
            LoggerImpl.d("setProvidersWithTracker, set rewrite tracker exception : ${e}")
        }
    }

    var signInAppleServiceId: String
        get() = _signInAppleServiceId
        set(value) {
            _signInAppleServiceId = value
            mapChangedByAPI[ConfigKeys.SIGN_IN_APPLE_SERVICE_ID.value] = true
        }

    /**
     * The setter is private and sets no change flag, and the file parse never reads this key.
     */
    var androidOnPc: Boolean
        get() = Configuration.androidOnPc
        private set(value) {
            Configuration.androidOnPc = value
        }

    val gameId: String?
        get() = Configuration.gameId

    var useHercules: Boolean
        get() = Configuration.useHercules
        set(value) {
            Configuration.useHercules = value
            mapChangedByAPI[ConfigKeys.USE_HERCULES.value] = true
        }

    /**
     * Returns the file's providers object, or builds one from the flat fields when the file has
     * none. The built object writes attributes as "@"-prefixed keys, the form the tracker entries
     * use. It reads the current field values, so it matches the file only after
     * parseXmlConfigurationFile has set those fields.
     */
    fun getProvidersFromHiveConfig() : JSONObject {
        var providers = hiveConfigProperties.optJSONObject("providers")

        // migration
        if (providers == null) {
            // Each provider is added in its own try block, so one failing entry does not stop the
            // rest.
            providers = JSONObject().apply {
                //facebook
                try {
                    put("facebook", JSONObject().apply {
                        val facebookPermissions = ConfigurationImpl.facebookPermissions
                        if (facebookPermissions != null) {
                            // Produces {"permissions":{"permission":[{"@name":...}]}}. For
                            // facebookPermissions ["email","public_profile"] the array holds two
                            // objects; a null list leaves the facebook entry as an empty object.
                            put("permissions",
                                JSONObject().put("permission",
                                    JSONArray().apply {
                                        facebookPermissions.forEach {
                                            put(JSONObject().apply {
                                                put("@name", it)
                                            })
                                        }
                                    }
                                )
                            )
                        }
                    })
                } catch (e: Exception) {}

                // google
                try {
                    put("google", JSONObject().apply {
                        put("@serverClientId", googleServerClientId)
                    })
                } catch (e: Exception) {}

                // wechat
                try {
                    put("wechat", JSONObject().apply {
                        put("@id", wechatAppId)
                        put("@secret", wechatAppSecret)
                        put("@paymentKey", wechatPaymentKey)
                    })
                } catch (e: Exception) {}

                // qq
                try {
                    put("qq", JSONObject().apply {
                        put("@id", qqAppId)
                    })
                } catch (e: Exception) {}

                // vk
                try {
                    put("vk", JSONObject().apply {
                        put("@id", vkAppId)
                    })
                } catch (e: Exception) {}

                // signInApple
                try {
                    put("signinwithapple", JSONObject().apply {
                        put("@serviceid", signInAppleServiceId)
                    })
                } catch (e: Exception) {}

                // trackers
                hiveConfigProperties.optJSONObject("trackers")
                    ?.let { it.optJSONArray("tracker") ?: it.optJSONObject("tracker")?.let { single -> JSONArray().put(single) } }
                    ?.let { trackerArray ->
                        trackerArray.length().let { trackerArraySize ->
                            if (trackerArraySize > 0) {
                                (0 until trackerArraySize).forEach { index ->
                                    try {
                                        // The file's tracker element may be an array or a single
                                        // object, and each tracker is stored under its "@name"
                                        // value. A later tracker with the same name replaces an
                                        // earlier one, and a tracker without "@name" makes
                                        // getString throw and is skipped.
                                        trackerArray.optJSONObject(index)?.let { tracker ->
                                            // tracker details keyed by tracker name
                                            put(tracker.getString("@name"), tracker)
                                        }
                                    } catch (e: Exception) { }
                                }
                            }
                        }
                    }
            }
            // This log is written only on the migration path, pretty-printed with an indent of 4.
            LoggerImpl.iL("getProvidersFromHiveConfig migration : \n${providers.toString(4)}")
        }

        return providers
    }

    /**
     * Looks up one provider by case-insensitive name, so "facebook" matches a key "Facebook", and
     * the first matching key wins. It never returns null: a missing provider, or a match whose
     * value is not an object, logs an error and returns a fresh empty JSONObject.
     */
    fun getProviderFromHiveConfig(providerName: String) : JSONObject {
        // This local copy forces the lazy cache once before iterating.
        val hiveConfigProviders = hiveConfigProviders
        try {
            hiveConfigProviders.keys().forEach { key ->
                if (key.equals(providerName, ignoreCase = true)) {
                    // Returning from inside forEach exits the whole function, since the lambda is
                    // inline.
                    return hiveConfigProviders.getJSONObject(key).apply {
                        LoggerImpl.iL("[getProviderFromHiveConfig] - $key : \n${toString(4)}")
                    }
                }
            }
        } catch (e: Exception) {}
        LoggerImpl.e("[getProviderFromHiveConfig] - not exist '$providerName'")
        return JSONObject()
    }

    /**
     * Writing toggles both the core and the general logger, as the file path does for this key.
     */
    var useLog: Boolean
        get() = com.prilerex.hivecore.Logger.logEnable
        set(value) {
            com.prilerex.hivecore.Logger.setCoreLogEnable(value)
            com.prilerex.hivecore.Logger.setLogEnable(value)
            mapChangedByAPI[ConfigKeys.USE_LOG.value] = true
        }

    /**
     * This is the configured value; getAgeGateU13 may override it for a given hardware id key.
     */
    var ageGateU13: Boolean
        get() = Configuration.ageGateU13
        set(value) {
            Configuration.ageGateU13 = value
            mapChangedByAPI[ConfigKeys.AGE_GATE_U13.value] = true
        }

    /**
     * Returns the configured flag unless hwIdsKey is non-blank and present in Android.getHwIds(),
     * in which case the stored id value decides. With the default empty key it always returns the
     * configured flag.
     */
    fun getAgeGateU13(hwIdsKey: String = ""): Boolean {
        // This local copy shadows the property, so the override below never changes the stored
        // setting.
        var ageGateU13 = ageGateU13
        val hwIds = Android.getHwIds()
        if (hwIdsKey.isNotBlank() && hwIds != null && hwIds.containsKey(hwIdsKey)) {
            // the stored flag is inverted; a missing value counts as false
            ageGateU13 = !(hwIds[hwIdsKey] ?: false)
        }
        return ageGateU13
    }

    var exitEventEnabled: Boolean
        get() = _exitEventEnabled
        set(value) {
            this._exitEventEnabled = value
            mapChangedByAPI[ConfigKeys.EXIT_EVENT_ENABLED.value] = true
        }

    /**
     * A negative stored value reads as 0, so -1 gives 0. toMap reads Util.systemUI directly and
     * therefore shows the raw value.
     */
    var systemUI: Int
        get() = if (Util.systemUI < 0) 0 else Util.systemUI
        set(value) {
            Util.systemUI = value
            mapChangedByAPI[ConfigKeys.SYSTEM_UI.value] = true
        }


    val permissions: Map<HIVEPermissionType, Any>
        get() = _permissions

    /**
     * Replaces the whole map rather than merging, and the default argument clears it. SDWRITE
     * values may be a Boolean from the file or a String from parseArgConfigurationData.
     */
    fun setPermissions(value: Map<HIVEPermissionType, Any> = mutableMapOf()) {
        this._permissions = value
        mapChangedByAPI[ConfigKeys.PERMISSIONS.value] = true
    }

    var company: String
        get() = Configuration.company
        set(value) {
            Configuration.company = value
            mapChangedByAPI[ConfigKeys.COMPANY.value] = true
        }

    var companyIndex: Int
        get() = Configuration.companyIndex
        set(value) {
            Configuration.companyIndex = value
            mapChangedByAPI[ConfigKeys.COMPANY_INDEX.value] = true
        }

    var channel: String
        get() = Configuration.channel
        set(value) {
            Configuration.channel = value
            mapChangedByAPI[ConfigKeys.CHANNEL.value] = true
        }

    var httpConnectTimeout: Int
        get() = Configuration.connectTimeoutSeconds
        set(value) {
            Configuration.connectTimeoutSeconds = value
            mapChangedByAPI[ConfigKeys.HTTP_CONNECT_TIMEOUT.value] = true
        }

    var httpReadTimeout: Int
        get() = Configuration.readTimeoutSeconds
        set(value) {
            Configuration.readTimeoutSeconds = value
            mapChangedByAPI[ConfigKeys.HTTP_READ_TIMEOUT.value] = true
        }

    var maxGameLogSize: Int
        get() = _maxGameLogSize
        set(value) {
            _maxGameLogSize = value
            mapChangedByAPI[ConfigKeys.MAX_GAMELOG_SIZE.value] = true
        }

    /**
     * Assigning a new array flags the key, but changing the returned array in place does not.
     */
    var trackers: JSONArray
        get() = trackersJsonArray
        set(value) {
            trackersJsonArray = value
            mapChangedByAPI[ConfigKeys.TRACKERS.value] = true
        }

    /**
     * Null means the file had no facebookPermissions element; an empty list means the element
     * existed without usable values.
     */
    var facebookPermissions: List<String>?
        get() = _facebookPermissions
        set(value) {
            _facebookPermissions = value
            mapChangedByAPI[ConfigKeys.FACEBOOK_PERMISSIONS.value] = true
        }

    val hiveCountry: String
        get() = Configuration.hiveCountry

    /**
     * Like hiveCertificationKey and the analytics limits and cycle below, this passthrough sets no
     * change flag, and the file parse does not read any of them.
     */
    var hiveTimeZone: JSONObject
        get() = Configuration.timezone
        set(value) { Configuration.timezone = value }

    val moduleVersion: String
        get() = Configuration.interfaceVersion

    var analyticsSendLimit: Int
        get() = AnalyticsImpl.getAnalyticsSendLimit()
        set(value) {
            AnalyticsImpl.setAnalyticsSendLimit(value)
        }

    var analyticsQueueLimit: Int
        get() = AnalyticsImpl.getAnalyticsQueueLimit()
        set(value) {
            AnalyticsImpl.setAnalyticsQueueLimit(value)
        }

    var analyticsSendCycleSeconds: Float
        get() = AnalyticsImpl.getAnalyticsSendCycleSeconds()
        set(value) {
            AnalyticsImpl.setAnalyticsSendCycleSeconds(value)
        }

    /**
     * Orientation is held by the UI Configuration; the file parse and this setter both write
     * there.
     */
    var hiveOrientation: HiveOrientation
        get() {
            return com.galvivo.ui.Configuration.getHiveOrientation()
        }
        set(value) {
            com.galvivo.ui.Configuration.setHiveOrientation(value)
            mapChangedByAPI[ConfigKeys.HIVE_ORIENTATION.value] = true
        }

    var authV1Agreement: Boolean
        get() { return com.galvivo.ui.Configuration.getAuthV1Agreement() }
        set(value) {
            com.galvivo.ui.Configuration.setAuthV1Agreement(value)
            mapChangedByAPI[ConfigKeys.AUTH_V1_AGREEMENT.value] = true
        }
    /**
     * @suppress
     */
    fun getHivePermissionViewOn(): Boolean {
        // The returned value may differ from what was last passed to setHivePermissionViewOn,
        // because that setter can force it to true.
        return _hivePermissionViewOn
    }
    /**
     * @suppress
     */
    @Deprecated(
  message = "4.16.2, GCPSDK4-906",
    level = DeprecationLevel.WARNING)
    /**
     * Stores the value, then forces it back to true whenever the persisted
     * PERMISSION_VIEW_PAGE_SHOWN property is non-empty. Once that property holds a value, passing
     * false has no effect, and the key is flagged either way.
     */
    fun setHivePermissionViewOn(value: Boolean) {
        this._hivePermissionViewOn = value
        if (!TextUtils.isEmpty(Property.INSTANCE.getValue(AuthKeys.PERMISSION_VIEW_PAGE_SHOWN))) {
            _hivePermissionViewOn = true
        }
        mapChangedByAPI[ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value] = true
    }
    /**
     * @suppress
     */
    @Deprecated(
        message = "4.16.2, GCPSDK4-906",
        level = DeprecationLevel.WARNING)
    fun getPermissionViewData(language: HIVELanguage): Permission.PermissionViewData {
        return PermissionImpl.getPermissionViewData(language)
    }

    fun getHiveLanguage(): String {
        return Configuration.gameLanguage
    }

    /**
     * Null is stored as an empty string. Only calls with internalCalled false flag the key, and
     * the file parse reads no language value.
     */
    fun setHiveLanguage(gameLanguage: String?, internalCalled: Boolean) {
        if (!internalCalled) {
            mapChangedByAPI[ConfigKeys.GAME_LANGUAGE.value] = true
        }
        Configuration.gameLanguage = gameLanguage ?: ""
    }

    var hiveCertificationKey: String
        get() = Configuration.hiveCertificationKey
        set(value) { Configuration.hiveCertificationKey = value }

    /**
     * Stores the theme and, when a HiveActivity exists, reapplies the style to the most recent one
     * with force set to true, so existing theme attributes are overwritten. No change flag is set.
     */
    var hiveTheme: HiveTheme
        get() {
            return com.galvivo.ui.Configuration.getHiveTheme()
        }
        set(value) {
            com.galvivo.ui.Configuration.setHiveTheme(value)
            if(HiveActivity.isActivityInitialized()) {
                val hiveStyle = Resource.getHiveStyleId(HiveActivity.getRecentActivity())
                HiveActivity.getRecentActivity().theme.applyStyle(hiveStyle, true)
            }
        }

    /**
     * Writes the value directly into the matching core Configuration field without a change flag;
     * types without a branch are ignored. The googleServerClientId branch sets the core field, not
     * this object's googleServerClientId property.
     */
    fun setConfigurations(configType: HiveConfigType, value: String) {
        when (configType) {
            HiveConfigType.googleServerClientId -> Configuration.googleServerClientId = value
            HiveConfigType.wechatSecret -> Configuration.wechatSecret = value
            HiveConfigType.wechatPaymentKey -> Configuration.wechatPaymentKey = value
            HiveConfigType.adjustKey -> Configuration.adjustKey = value
            HiveConfigType.adjustSecretId -> Configuration.adjustSecretId = value
            HiveConfigType.adjustInfo1 -> Configuration.adjustInfo1 = value
            HiveConfigType.adjustInfo2 -> Configuration.adjustInfo2 = value
            HiveConfigType.adjustInfo3 -> Configuration.adjustInfo3 = value
            HiveConfigType.adjustInfo4 -> Configuration.adjustInfo4 = value
            HiveConfigType.singularKey -> Configuration.singularKey = value
            HiveConfigType.appsflyerKey -> Configuration.appsflyerKey = value
            else -> Unit
        }
    }

    /**
     * 메타데이터를 가져오는 API 입니다.
     *
     * @param key 얻고자 하는 메타데이터의 이름을 입력해야합니다.
     *
     * @param forceReload 메모리에 캐시된 값이 있으면 그 값을 쓰게 됩니다만,
     *                    값을 true로 넘기면 매번 서버에 요청하게 됩니다.
     *
     * @param listener 콜백 객체를 필수로 받습니다.
     */

    fun getMetaData(key: String, forceReload: Boolean, listener: GetMetaDataListener) {
        // Serves the key from the cached Configuration.metaData unless forceReload is true or no
        // cache exists; in that case it asks the server and passes that call's result through. The
        // listener is called synchronously with a new ResultAPI on the cached path, and from the
        // network callback otherwise.
        var metaData = Configuration.metaData
        if (forceReload || metaData == null) {
            LoggerImpl.i("ConfigurationImpl.getMetaData() call server API")
            // In the callback, a missing key, a JSON null or a null metadata object all give an
            // empty string, because opt returns null or JSONObject.NULL, whose text is "null". A
            // number such as 5 arrives as "5".
            AuthV4Network.Provision.getMetadataInitInteraction { result, resultMetaData ->
                val value = resultMetaData?.opt(key)?.toString()?.takeUnless { it == "null" } ?: ""
                listener.onGetMetaData(result, value)
            }
        } else {
            LoggerImpl.i("ConfigurationImpl.getMetaData() not call server API")
            var jsonObject = metaData.opt(key)
            // Uses the same mapping as the server path: absent or JSON null values become an empty
            // string.
            var value = jsonObject?.toString()?.takeUnless { it == "null" } ?: ""
            listener.onGetMetaData(ResultAPI(), value)
        }
    }

    /**
     * Probes for the Play Games v2 entry class. Both Errors such as NoClassDefFoundError and
     * Exceptions such as ClassNotFoundException are caught, so any loading failure returns false.
     */
    fun canAccessGoogleGamesV2(): Boolean {
        var canAccessGPGames = false
        try {
            Class.forName("com.google.android.gms.games.PlayGames")
            canAccessGPGames = true
            LoggerImpl.i("ConfigurationImpl.canAccessGoogleGamesV2() $canAccessGPGames")
        } catch (e: Error) {
            LoggerImpl.i("ConfigurationImpl.canAccessGoogleGamesV2() error : $e")
        } catch (e: Exception) {
            LoggerImpl.i("ConfigurationImpl.canAccessGoogleGamesV2() exception : $e")
        }
        return canAccessGPGames
    }

    /** hive_config 설정 파일 파싱 */
    fun parseXmlConfigurationFile() : Boolean {
        // Parses the raw resource named hive_config using the stored context; init also calls this
        // once.
        return parseXmlConfigurationFile(com.galvivo.Configuration.getContext(), "hive_config")
    }

    /**
     * Returns false at the first failure: a null context, a missing resource, unreadable XML, or a
     * missing "properties" object. Values are applied one key at a time, so an exception midway,
     * such as an unknown zone name, leaves earlier keys applied and later ones untouched.
     */
    private fun parseXmlConfigurationFile(ctx: Context?, fileName: String?): Boolean {
        if (ctx == null) {
            Log.e("Hive", "context is null, Call to com.galvivo.Configuration.setContext() on Activity.onCreate()")
            return false
        }
        val ctx_resource = Resource.openRawResource(ctx, fileName)
        if (ctx_resource == null) {
            Log.e("Hive", "$fileName file not found!")
            return false
        }
        val jsonData = Resource.readXmlToJSON(ctx_resource)
        if (jsonData == null) {
            Log.e("Hive", "hive_config.xml file is invalid format!")
            return false
        }

        try {
            // getJSONObject throws when "properties" is absent, which jumps to the catch before
            // hiveConfigProperties is replaced.
            hiveConfigProperties = jsonData.getJSONObject("properties").apply {
                LoggerImpl.dL("Hive", "[hiveConfigProperties] : \n${toString(4)}")
            }

            // Tracker settings saved in the Property store under these keys replace the matching
            // entries in the file's providers element. If the file has no such element, these
            // writes only log an exception.
            setProvidersWithTracker("Singular", Property.INSTANCE.getValue("trackerSDKV1Singular"))
            setProvidersWithTracker("Adjust", Property.INSTANCE.getValue("trackerSDKV1Adjust"))
            setProvidersWithTracker("AppsFlyer", Property.INSTANCE.getValue("trackerSDKV1AppsFlyer"))

            // Core Properties
            if (mapChangedByAPI[ConfigKeys.APP_ID.value] == false) {
                // Each block below applies a file value only while its flag is still false, and a
                // missing element falls back to the given default. For appId that default is the
                // current value.
                Configuration.appId = hiveConfigProperties.optString(ConfigKeys.APP_ID.value, Configuration.appId)
            }
            if (mapChangedByAPI[ConfigKeys.ZONE.value] == false) {
                // Matches the enum name without regard to case, so "sandbox" becomes SANDBOX. A
                // missing key uses REAL's value string, and an unknown name throws and aborts the
                // rest of the parse.
                Configuration.zone = ZoneType.valueOf(hiveConfigProperties.optString(ConfigKeys.ZONE.value, ZoneType.REAL.value).uppercase(Locale.US))
            }
            if (mapChangedByAPI[ConfigKeys.USE_LOG.value] == false) {
                // Unlike the setter, this path switches both loggers off when the file omits the
                // value, rather than keeping the current state.
                val useLogValue = hiveConfigProperties.optBoolean(ConfigKeys.USE_LOG.value, false)
                com.prilerex.hivecore.Logger.setCoreLogEnable(useLogValue)
                com.prilerex.hivecore.Logger.setLogEnable(useLogValue)
            }
            if (mapChangedByAPI[ConfigKeys.AGE_GATE_U13.value] == false) {
                Configuration.ageGateU13 = hiveConfigProperties.optBoolean(ConfigKeys.AGE_GATE_U13.value, Configuration.ageGateU13)
            }

            if (mapChangedByAPI[ConfigKeys.SERVER_ID.value] == false) {
                // A missing serverId resets the id to empty. The raw core field is written, so
                // none of the setter's logs are sent.
                Configuration.serverId = hiveConfigProperties.optString(ConfigKeys.SERVER_ID.value, "")
            }
            if (mapChangedByAPI[ConfigKeys.PERMISSIONS.value] == false) {
                // SDWRITE is always present and stays false unless the permissions element holds
                // exactly the text "true"; "TRUE" or "yes" leave it false. A JSON boolean true
                // also reads back as "true" through optString.
                _permissions = mutableMapOf<HIVEPermissionType, Any>()
                    .apply { put(HIVEPermissionType.SDWRITE, false) }
                    .also { permissionMap ->
                        hiveConfigProperties.optJSONObject(ConfigKeys.PERMISSIONS.value)?.let { permissions ->
                            val sdWritePermission = permissions.optString(HIVEPermissionType.SDWRITE.value, "false")
                            permissionMap[HIVEPermissionType.SDWRITE] = "true" == sdWritePermission
                        }
                    }
            }
            if (mapChangedByAPI[ConfigKeys.COMPANY.value] == false) {
                // Company and channel both default to "C2S", and companyIndex defaults to 1.
                Configuration.company = hiveConfigProperties.optString(ConfigKeys.COMPANY.value, "C2S")
            }

            if (mapChangedByAPI[ConfigKeys.COMPANY_INDEX.value] == false) {
                Configuration.companyIndex = hiveConfigProperties.optInt(ConfigKeys.COMPANY_INDEX.value, 1)
            }

            if (mapChangedByAPI[ConfigKeys.CHANNEL.value] == false) {
                Configuration.channel = hiveConfigProperties.optString(ConfigKeys.CHANNEL.value, "C2S")
            }
            if (mapChangedByAPI[ConfigKeys.HIVE_ORIENTATION.value]  == false) {
                // When the key is absent, an empty string is passed to HiveOrientation.getEnum.
                com.galvivo.ui.Configuration.setHiveOrientation(HiveOrientation.getEnum(hiveConfigProperties.optString(ConfigKeys.HIVE_ORIENTATION.value)))
            }
            if (mapChangedByAPI[ConfigKeys.AUTH_V1_AGREEMENT.value]  == false) {
                com.galvivo.ui.Configuration.setAuthV1Agreement(hiveConfigProperties.optBoolean(ConfigKeys.AUTH_V1_AGREEMENT.value, true))
            }

            // Properties of internal modules
            if (mapChangedByAPI[ConfigKeys.HTTP_CONNECT_TIMEOUT.value] == false) {
                // The connect and read timeouts each default to 8 seconds.
                Configuration.connectTimeoutSeconds = hiveConfigProperties.optInt(ConfigKeys.HTTP_CONNECT_TIMEOUT.value, 8)
            }
            if (mapChangedByAPI[ConfigKeys.HTTP_READ_TIMEOUT.value] == false) {
                Configuration.readTimeoutSeconds = hiveConfigProperties.optInt(ConfigKeys.HTTP_READ_TIMEOUT.value, 8)
            }
            if (mapChangedByAPI[ConfigKeys.MAX_GAMELOG_SIZE.value] == false) {
                _maxGameLogSize = hiveConfigProperties.optInt(ConfigKeys.MAX_GAMELOG_SIZE.value, 50)
            }

            if (mapChangedByAPI[ConfigKeys.EXIT_EVENT_ENABLED.value] == false) {
                _exitEventEnabled = hiveConfigProperties.optBoolean(ConfigKeys.EXIT_EVENT_ENABLED.value, false)
            }

            if (mapChangedByAPI[ConfigKeys.FACEBOOK_PERMISSIONS.value] == false) {
                if (hiveConfigProperties.has(ConfigKeys.FACEBOOK_PERMISSIONS.value)) {
                    // The element must be an object whose "value" holds either an array or a
                    // single string. {"value":"email"} gives ["email"], and an array gives one
                    // entry per item. If the key exists but is not an object, the result is an
                    // empty list, not null.
                    _facebookPermissions = mutableListOf<String>().also { facebookPermissionList ->
                        hiveConfigProperties.optJSONObject(ConfigKeys.FACEBOOK_PERMISSIONS.value)?.let { facebookPermissions ->
                            val permissionsArray = facebookPermissions.optJSONArray("value") ?: JSONArray().also {
                                if (facebookPermissions.has("value")) {
                                    it.put(facebookPermissions.optString("value"))
                                }
                            }
                            repeat(permissionsArray.length()) { index ->
                                facebookPermissionList.add(permissionsArray.optString(index))
                            }
                        }
                    }
                } else {
                    // When the element is absent, any earlier list is cleared, so a re-parse can
                    // drop permissions set by a previous file.
                    _facebookPermissions = null
                }
            }

            // An array is taken as is, and a single tracker object is wrapped in a one-element
            // array. If either trackers or tracker is missing, the previous array is kept.
            if (mapChangedByAPI[ConfigKeys.TRACKERS.value] == false) {
                hiveConfigProperties.optJSONObject(ConfigKeys.TRACKERS.value)?.let { trackers ->
                    val trackerArray = trackers.optJSONArray(ConfigKeys.TRACKER.value)
                    if (trackerArray != null) {
                        trackersJsonArray = trackerArray
                    } else if (trackers.has(ConfigKeys.TRACKER.value)) {
                        trackersJsonArray = JSONArray().also {
                            it.put(trackers.optJSONObject(ConfigKeys.TRACKER.value))
                        }
                    }
                }
            }

            if (mapChangedByAPI[ConfigKeys.QQAPP_ID.value] == false) {
                // The qq id has no public setter, so its flag stays false and this line runs on
                // every parse.
                _qqAppId = hiveConfigProperties.jsonOptString(ConfigKeys.QQAPP_ID.value, _qqAppId)
            }
            if (mapChangedByAPI[ConfigKeys.VKAPP_ID.value] == false) {
                _vkAppId = hiveConfigProperties.jsonOptString(ConfigKeys.VKAPP_ID.value, _vkAppId)
            }

            if (mapChangedByAPI[ConfigKeys.WECHATAPP_ID.value] == false) {
                _wechatAppId = hiveConfigProperties.jsonOptString(ConfigKeys.WECHATAPP_ID.value, wechatAppId)
            }
            if (mapChangedByAPI[ConfigKeys.WECHATAPP_SECRET.value] == false) {
                _wechatAppSecret = hiveConfigProperties.jsonOptString(ConfigKeys.WECHATAPP_SECRET.value, wechatAppSecret)
            }
            if (mapChangedByAPI[ConfigKeys.WECHATPAYMENT_KEY.value] == false) {
                _wechatPaymentKey = hiveConfigProperties.jsonOptString(ConfigKeys.WECHATPAYMENT_KEY.value, wechatPaymentKey)
            }
            if (mapChangedByAPI[ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value] == false) {
                _googleServerClientId = hiveConfigProperties.jsonOptString(ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value, googleServerClientId)
            }
            if (mapChangedByAPI[ConfigKeys.SIGN_IN_APPLE_SERVICE_ID.value] == false) {
                 _signInAppleServiceId = hiveConfigProperties.jsonOptString(ConfigKeys.SIGN_IN_APPLE_SERVICE_ID.value, signInAppleServiceId)
            }

            if (mapChangedByAPI[ConfigKeys.SYSTEM_UI.value] == false) {
                // Writes the raw UI value, so a negative number from the file is kept; only the
                // systemUI getter maps it to 0.
                Util.systemUI = hiveConfigProperties.optInt(ConfigKeys.SYSTEM_UI.value, 0)
            }

            if (mapChangedByAPI[ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value] == false) {
                // The file default is true. The PERMISSION_VIEW_PAGE_SHOWN forcing rule of
                // setHivePermissionViewOn is not applied on this path.
                _hivePermissionViewOn = hiveConfigProperties.optBoolean(ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value, true)
            }

            if (mapChangedByAPI[ConfigKeys.USE_HERCULES.value] == false) {
                // Unlike most boolean keys here, useHercules defaults to true when the file omits
                // it.
                Configuration.useHercules = hiveConfigProperties.optBoolean(ConfigKeys.USE_HERCULES.value, true)
            }

            if (mapChangedByAPI[ConfigKeys.HIVE_COMMUNITY_URL.value]==false) {
                // Reads the current URL through the property declared further down in this object.
                Configuration.hiveCommunityUrl = hiveConfigProperties.jsonOptString(ConfigKeys.HIVE_COMMUNITY_URL.value, hiveCommunityUrl)
            }
            // The lazy providers cache is normally first read here, after every field the
            // migration path uses has been set; that object is then handed to HiveLifecycle.
            HiveLifecycle.setHiveConfigProviders(hiveConfigProviders)
            return true
        } catch (e: Exception) {
            // Any failure above prints the stack trace and reports false, and keys applied before
            // it stay applied.
            e.printStackTrace()
            return false
        }
    }

    /**
     * Applies optional launch arguments from a JSON object. Most values go through the public
     * setters, so they are flagged and a later parseXmlConfigurationFile cannot overwrite them;
     * showLog and showNotice are not flagged. Empty strings, missing keys and a timeout of zero or
     * less leave the current value alone.
     */
    fun parseArgConfigurationData(context: Context?, argJsonData: JSONObject) : Boolean {
        Log.e("Hive", "ConfigurationImpl parseArgConfigurationData")
        if (context == null) {
            Log.e("Hive", "context is null, Call to com.galvivo.Configuration.setContext() on Activity.onCreate()")
            return false
        }

        try {
            Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, parse data start")
            // 콘솔 로그 표출 설정값
            if (argJsonData.has("showLog")) {
                // Only true has an effect, and it enables only the general logger, not the core
                // logger; false leaves logging as it was.
                if (argJsonData.optBoolean("showLog")) {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, showLog true")
                    com.prilerex.hivecore.Logger.setLogEnable(true)
                }
            }

            // Sandbox 설정값
            if (argJsonData.has("useSandbox")) {
                if (argJsonData.optBoolean("useSandbox")) {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, useSandbox")
                    // Goes through the zone setter, so the choice is flagged. False selects REAL
                    // rather than leaving the zone unchanged.
                    zone = ZoneType.SANDBOX
                } else {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, useLive")
                    zone = ZoneType.REAL
                }
            }

            // 허브 앱ID 설정값
            if (argJsonData.has("appId")) {
                if (argJsonData.optString("appId").isNotEmpty()) {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, appId")
                    appId = argJsonData.optString("appId")
                }
            }

            // 파일 저장 권한 설정값
            if (argJsonData.has("permissionWriteExternalStorage")) {
                // Replaces the whole permissions map with one SDWRITE entry whose value is the
                // string "true" or "false", not a Boolean as the file path stores.
                setPermissions(mutableMapOf<HIVEPermissionType, Any>().also {
                    if (argJsonData.optBoolean("permissionWriteExternalStorage")) {
                        Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, permissionWriteExternalStorage true")
                        it[HIVEPermissionType.SDWRITE] = "true"
                    } else {
                        Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, permissionWriteExternalStorage false")
                        it[HIVEPermissionType.SDWRITE] = "false"
                    }
                })
            }

            // 서버 ID 설정값
            if (argJsonData.has("serverId")) {
                if (argJsonData.optString("serverId").isNotEmpty()) {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, serverId" + " : " + argJsonData.optString("serverId"))
                    // Goes through the serverId setter, so its funnel and server-select logs may
                    // be sent from here.
                    serverId = argJsonData.optString("serverId")
                }
            }

            // 게임 언어 설정값
            if (argJsonData.has("gameLanguage")) {
                if (argJsonData.optString("gameLanguage").isNotEmpty()) {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, gameLanguage" + " : " + argJsonData.optString("gameLanguage"))
                    // Passes internalCalled as false, so the language key is flagged.
                    setHiveLanguage(argJsonData.optString("gameLanguage"), false)
                }
            }

            // 게임 공지사항 설정값
            if (argJsonData.has("showNotice")) {
                if (!argJsonData.optBoolean("showNotice")) {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, showNotice false")
                    AuthImpl.setShowsNoticePopup(false)
                } else {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, showNotice true")
                    AuthImpl.setShowsNoticePopup(true)
                }
            }

            // Channel 설정값
            if (argJsonData.has("channel")) {
                if (argJsonData.optString("channel").isNotEmpty()) {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, channel" + " : " + argJsonData.optString("channel"))
                    channel = argJsonData.optString("channel", "C2S")
                }
            }

            // HIVE TIMEOUT 설정값
            if (argJsonData.has("timeoutSeconds")) {
                if (argJsonData.optInt("timeoutSeconds") > 0) {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, timeoutSeconds" + " : " + argJsonData.optInt("timeoutSeconds"))
                    // Only the connect timeout takes this value. For example, timeoutSeconds 15
                    // sets the connect timeout to 15, while the read timeout keeps its file value
                    // or 8.
                    httpConnectTimeout = argJsonData.optInt("timeoutSeconds")
                }
            }

            // 허브 파일 저장 권한 페이지 표출 설정값
            if (argJsonData.has("showHivePermissionView")) {
                if (!argJsonData.optBoolean("showHivePermissionView")) {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, showHivePermissionView false")
                    // Uses the deprecated setter, so false is overridden to true once
                    // PERMISSION_VIEW_PAGE_SHOWN has a stored value.
                    setHivePermissionViewOn(false)
                } else {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, showHivePermissionView true")
                    setHivePermissionViewOn(true)
                }
            }

            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Runs the legacy data migration only while the MIGRATION_COMPLETION property is empty. It
     * returns the adapter's result, false when no legacy adapter instance is available, and true
     * at once when completion is already recorded.
     */
    fun migrateSdkv1PropData(): Boolean {
        Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData")
        val migrationCompletionKey = Property.INSTANCE.getValue(AuthKeys.MIGRATION_COMPLETION)
        if (TextUtils.isEmpty(migrationCompletionKey)) {
            return LegacyModuleApater.getInstance()?.let { legacy ->
                legacy.migrateSdkv1PropData()
            } ?: false
        } else {
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, already completed migration")
            return true
        }
    }

    /**
     * Returns the stored deferred deeplink text, or an empty string if reading throws.
     */
    fun getDeferredDeeplinkInfo() : String {
        try {
            Log.d("Hive", "getDeferredDeeplinkInfo")
            return DeferredDeeplinkActivity.getSharedPreferencesData("deferred_deeplink_info")
        } catch (e: Exception) {
            Log.d("Hive", "getDeferredDeeplinkInfo exception : ${e}")
            return ""
        }
    }

    /**
     * Removes that stored entry; failures are only logged.
     */
    fun removeDeferredDeeplinkInfo() {
        try {
            Log.d("Hive", "removeDeferredDeeplinkInfo")
            DeferredDeeplinkActivity.removeSharedPreferencesData("deferred_deeplink_info")
        } catch (e: Exception) {
            Log.d("Hive", "removeDeferredDeeplinkInfo exception : ${e}")
        }
    }

    /**
     * Builds a new snapshot keyed by ConfigKeys.value, with mixed value types. Most entries are
     * strings, but companyIndex is an Int, hivePermissionViewOn and authV1Agreement are Booleans,
     * hiveOrientation is the enum, permissions is the map, trackers is the JSONArray, and
     * facebookPermissions may be null. zone is exported by its enum name.
     */
    fun toMap(): Map<String, Any?> {
        return mutableMapOf<String, Any?>().also { mapConfigInfo ->
            with(mapConfigInfo) {
                put(ConfigKeys.AGE_GATE_U13.value, ageGateU13.toString())
                put(ConfigKeys.APP_ID.value, appId)
                put(ConfigKeys.COMPANY.value, company)
                put(ConfigKeys.COMPANY_INDEX.value, companyIndex)
                put(ConfigKeys.CHANNEL.value, channel)
                put(ConfigKeys.EXIT_EVENT_ENABLED.value, _exitEventEnabled.toString())
                put(ConfigKeys.FACEBOOK_PERMISSIONS.value, _facebookPermissions)
                put(ConfigKeys.GAME_LANGUAGE.value, getHiveLanguage())
                put(ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value, _googleServerClientId)
                put(ConfigKeys.HIVE_ORIENTATION.value, hiveOrientation)
                put(ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value, _hivePermissionViewOn)
                put(ConfigKeys.HTTP_CONNECT_TIMEOUT.value, httpConnectTimeout.toString())
                put(ConfigKeys.HTTP_READ_TIMEOUT.value, httpReadTimeout.toString())
                put(ConfigKeys.MAX_GAMELOG_SIZE.value, _maxGameLogSize.toString())
                put(ConfigKeys.PERMISSIONS.value, permissions)
                put(ConfigKeys.QQAPP_ID.value, _qqAppId)
                put(ConfigKeys.SERVER_ID.value, serverId)
                put(ConfigKeys.SYSTEM_UI.value, Util.systemUI.toString())
                put(ConfigKeys.TRACKERS.value, trackersJsonArray)
                put(ConfigKeys.USE_LOG.value, useLog.toString())
                put(ConfigKeys.VKAPP_ID.value, _vkAppId)
                put(ConfigKeys.WECHATAPP_ID.value, _wechatAppId)
                put(ConfigKeys.WECHATAPP_SECRET.value, _wechatAppSecret)
                put(ConfigKeys.WECHATPAYMENT_KEY.value, _wechatPaymentKey)
                put(ConfigKeys.ZONE.value, zone.name)
                put(ConfigKeys.SIGN_IN_APPLE_SERVICE_ID.value, _signInAppleServiceId)
                put(ConfigKeys.AUTH_V1_AGREEMENT.value, authV1Agreement)
                put(ConfigKeys.HIVE_COMMUNITY_URL.value, hiveCommunityUrl)
            }
        }
    }

    /**
     * Stored in the core Configuration; writes are flagged like the other tracked keys, so the
     * parse then keeps the set URL.
     */
    var hiveCommunityUrl: String
        get() = Configuration.hiveCommunityUrl
        set(value) {
            Configuration.hiveCommunityUrl = value
            mapChangedByAPI[ConfigKeys.HIVE_COMMUNITY_URL.value] = true
        }

    /**
     * Each value is both the key in mapChangedByAPI and the element name looked up in the file's
     * properties, so renaming a value changes which XML element is read. TRACKER names the child
     * element inside trackers and is never flagged by a setter.
     */
    private enum class ConfigKeys(val value: String) {
        AGE_GATE_U13("ageGateU13"),
        APP_ID("appId"),
        COMPANY("company"),
        COMPANY_INDEX("companyIndex"),
        CHANNEL("channel"),
        EXIT_EVENT_ENABLED("exitEventEnabled"),
        FACEBOOK_PERMISSIONS("facebookPermissions"),
        GAME_LANGUAGE("gameLanguage"),
        GOOGLE_SERVER_CLIENT_ID("googleServerClientId"),
        HIVE_COMMUNITY_URL("hiveCommunityUrl"),
        HIVE_ORIENTATION("hiveOrientation"),
        HIVE_PERMISSSION_VIEW_ON("hivePermissionViewOn"),
        HTTP_CONNECT_TIMEOUT("httpConnectTimeout"),
        HTTP_READ_TIMEOUT("httpReadTimeout"),
        MAX_GAMELOG_SIZE("maxGameLogSize"),
        PERMISSIONS("permissions"),
        QQAPP_ID("qqAppId"),
        /**
         * The config file must use the element name "_serverId" for this key to be read.
         */
        SERVER_ID("_serverId"), // Access through getServerId() or setServerId()
        SYSTEM_UI("systemUI"),
        TRACKER("tracker"),
        TRACKERS("trackers"),
        USE_LOG("useLog"),
        USE_HERCULES("useHercules"),
        VKAPP_ID("vkAppId"),
        WECHATAPP_ID("wechatAppId"),
        WECHATAPP_SECRET("wechatAppSecret"),
        WECHATPAYMENT_KEY("wechatPaymentKey"),
        ZONE("zone"),
        SIGN_IN_APPLE_SERVICE_ID("signInAppleServiceId"),
        AUTH_V1_AGREEMENT("authV1Agreement")
    }
}

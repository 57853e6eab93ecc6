/*
 * Holds the core library's process-wide settings in one object: plain mutable fields that callers
 * set, plus a few backed by the PropertyManager store named by CORE_CONFIG. Stored values
 * (language, mirror URL, whitelist domains, age gate and analytics ID) are read when the object
 * initializes. They are written back through write() in their setters or when first created.
 * Language input always passes through processLanguage, which also persists the result and pushes
 * it to HiveContext. Two values keep their first setting: interfaceTypeOrNull through
 * setInterfaceType, and hiveCountry.
 */
package com.prilerex.hivecore

import android.os.Build
import android.util.Base64
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

object Configuration {
    /**
     * Declared ahead of gameLanguage because that initializer can call processLanguage, which
     * falls back to this value, and object properties initialize top to bottom.
     */
    private val HIVE_LANGUAGE_DEFAULT = HIVELanguage.LanguageEN

    var zone: ZoneType = ZoneType.REAL

    var appindex: Int = -1

    var company: String = ""

    var channel: String = "C2S"

    var isMirrorUrlDirect: Boolean = false

    var appId: String = Product.getAppIdentifier() ?: ""

    var hiveCertificationKey: String = ""

    var chinaMarketVivoAppId: String = ""

    var chinaMarketVivoOpenId: String = ""

    var useHercules: Boolean = true

    var gameId: String = ""

    var serverId: String = ""

    var retryNetwork: Boolean = true

    var companyIndex: Int = -1

    /**
     * Starts from the stored language. When none is stored or it is blank, processLanguage(null)
     * derives one from the platform and persists it. Each later assignment is normalized too, so
     * setting "EN" stores "en".
     */
    var gameLanguage: String = PropertyManager.getInstance(CORE_CONFIG)[HIVE_LANGUAGE].let {
        if (it.isNullOrBlank()) processLanguage(null) else it
    }
        set(value) {
            field = processLanguage(value)
        }

    private var interfaceTypeOrNull: InterfaceType? = null

    /**
     * Falls back to V4 while nothing has been set, so this getter never yields null.
     */
    val interfaceType: InterfaceType?
        get() = interfaceTypeOrNull ?: InterfaceType.V4

    // Only the first assignment takes effect
    fun setInterfaceType(value: InterfaceType?) {
        // A null argument leaves the field unset, so a later non-null call can still set it.
        interfaceTypeOrNull ?: run { interfaceTypeOrNull = value }
    }

    val interfaceVersion: String
        get() {
            // The null branch is required because the subject type is nullable, and it shares V4's
            // string.
            return when (interfaceType) {
                InterfaceType.V1 -> "1.20.3.2"
                InterfaceType.V4, null -> "4.16.3.2"
                InterfaceType.C2S -> "C2S.20.3.2"
            }
        }

    enum class InterfaceType {
        C2S,
        V1,
        V4
    }

    var facebookPermissionList: List<String>? = null

    var metaData: JSONObject? = null

    var hiveCommunityUrl: String = ""

    val isRunningInFacebookCloud: Boolean by lazy { isRunningInFacebookCloudLookup() }

    /**
     * The first value named [key] (an element, or an attribute as "@name") in the settings XML at
     * [path]: a raw resource of the app, or a file. [default] when there is none.
     */
    fun readConfig(key: String, path: String, default: String): String {
        // The resource lookup comes first. The path is tried as a plain file only when that lookup
        // yields null, and default is returned when neither opens.
        val context = HiveCoreInitProvider.initContext
        val input = com.galvivo.ui.Resource.openRawResource(context, path)
            ?: java.io.File(path).takeIf { it.isFile }?.inputStream()
            ?: return default
        return com.galvivo.ui.Resource.readXmlToJSON(input)?.let { findConfig(it, key) } ?: default
    }

    /**
     * Depth-first search: a String stored directly under key in an object wins before any child is
     * searched. After that, children are searched in key order and arrays in index order. A
     * non-String value under key is not returned but is searched itself, so {"a":{"a":"x"}} with
     * key "a" gives "x".
     */
    private fun findConfig(node: Any?, key: String): String? = when (node) {
        is JSONObject -> (node.opt(key) as? String) ?: node.keys().asSequence().firstNotNullOfOrNull { findConfig(node.opt(it), key) }
        is org.json.JSONArray -> (0 until node.length()).firstNotNullOfOrNull { findConfig(node.opt(it), key) }
        else -> null
    }

    /**
     * Any Throwable, including a linkage error when the Facebook cloud gaming classes are absent,
     * becomes false. The lazy isRunningInFacebookCloud caches whichever result comes first.
     */
    private fun isRunningInFacebookCloudLookup(): Boolean = try {
        com.facebook.gamingservices.cloudgaming.CloudGameLoginHandler.isRunningInCloud()
    } catch (e: Throwable) {
        false
    }

    // Only replaced while still at the default value
    var hiveCountry: String = HIVE_COUNTRY_DEFAULT
        set(value) {
            // While the value is still "UNKNOWN" it can be replaced, so assigning "KR" and then
            // "US" keeps "KR".
            if (field == HIVE_COUNTRY_DEFAULT) {
                field = value
            }
        }

    var sdkVersion: String = ""
    var sdkBuildTime: String = "202303301104"
    var googleServerClientId: String = ""
    var wechatSecret: String = ""
    var wechatPaymentKey: String = ""
    var readTimeoutSeconds: Int = 8
    var connectTimeoutSeconds: Int = 8
    var minGooglePlayServices: Int = 0
    var androidOnPc: Boolean = false

    var adjustKey: String = ""
    var adjustSecretId: String = ""
    var adjustInfo1: String = ""
    var adjustInfo2: String = ""
    var adjustInfo3: String = ""
    var adjustInfo4: String = ""
    var singularKey: String = ""
    var appsflyerKey: String = ""

    var isUrlEncode: String = "Y"

    /**
     * Initialized from the store, so a value set in an earlier run survives restarts.
     */
    var mirrorUrl: String? = PropertyManager.getInstance(CORE_CONFIG)[MIRROR_URL]
        set(value) {
            field = value
            (PropertyManager.getInstance(CORE_CONFIG)).apply {
                // Null deletes the stored entry instead of saving it, so the next start reads null
                // again. In both cases write() flushes at once.
                value?.also {
                    set(MIRROR_URL, it)
                } ?: run {
                    remove(MIRROR_URL)
                }
                write()
            }
        }

    var whiteListDomains: String? = PropertyManager.getInstance(CORE_CONFIG)[WHITELIST_DOMAIN]
        set(value) {
            // Same persistence rule as mirrorUrl: null removes WHITELIST_DOMAIN, any other value
            // replaces it, and then write() runs.
            field = value
            (PropertyManager.getInstance(CORE_CONFIG)).apply {
                value?.also {
                    set(WHITELIST_DOMAIN, it)
                } ?: run {
                    remove(WHITELIST_DOMAIN)
                }
                write()
            }
        }

    val analyticsId: String by lazy {
        // A stored value that is missing or fails UUID parsing ends up null here. A fresh random
        // UUID then replaces it in the store.
        val aid = PropertyManager.getInstance(CORE_CONFIG)[HIVE_ANALYTICS_ID]?.let {
            try {
                UUID.fromString(it)
                } catch (e: Exception) {
                    Logger.coreLog("load AnalyticsId exception : $e", Logger.LogType.Warning)
                    null
                }
        } ?: run {
            UUID.randomUUID().also {
                (PropertyManager.getInstance(CORE_CONFIG))[HIVE_ANALYTICS_ID] = it.toString()
                PropertyManager.getInstance(CORE_CONFIG).write()
            }
        }
        aid.let {
            // Packs the 16 UUID bytes little-endian, low 64 bits first. Base64 without line
            // wrapping then gives 24 characters ending in "==", since 16 bytes are five 3-byte
            // groups plus one byte.
            val byteBuffer = ByteBuffer.wrap(ByteArray(16))
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
            byteBuffer.putLong(it.leastSignificantBits)
            byteBuffer.putLong(it.mostSignificantBits)
            Base64.encodeToString(byteBuffer.array(), Base64.NO_WRAP)
        }
    }

    var timezone: JSONObject = JSONObject()

    /**
     * Kotlin's toBoolean is true only for "true" ignoring case, so a missing entry (default
     * "false") or any other text reads as false.
     */
    var ageGateU13: Boolean = PropertyManager.getInstance(CORE_CONFIG)[HIVE_AGE_GATE_U13, "false"].toBoolean()
        set(value) {
            // Skips the store write when the value is unchanged.
            if (field != value) {
                field = value
                (PropertyManager.getInstance(CORE_CONFIG)).apply {
                    set(HIVE_AGE_GATE_U13, value.toString())
                    write()
                }
            }
        }

    /**
     * Resolves a code by trying three keys against standardLanguageTable in turn: language plus
     * device script, language plus device country, then the bare language. Script and country come
     * from the device default locale, not from the input. With input "zh", no script and country
     * TW, "zh-" misses and "zh_TW" gives "zh-hant". With country US, "zh_US" misses and bare "zh"
     * maps to "exception", which exceptionLanguageTable turns into "zh-hant". Unmatched input such
     * as "pt-br" becomes HIVE_LANGUAGE_DEFAULT.
     */
    private fun processLanguage(inputLanguage: String?): String {
        var currentLanguage: String = if (inputLanguage.isNullOrBlank()) {
            // A null or blank input falls back to the platform language, and then to the default
            // enum value when that is null.
            Platform.getLanguage() ?: HIVE_LANGUAGE_DEFAULT.value
        } else {
            inputLanguage
        }

        val standardLanguageTable =
            try {
                JSONObject("{\"ko\":\"ko\",\"en\":\"en\",\"ja\":\"ja\",\"zh-hans\":\"zh-hans\",\"zh-hant\":\"zh-hant\",\"ru\":\"ru\",\"de\":\"de\",\"fr\":\"fr\",\"es\":\"es\",\"id\":\"id\",\"th\":\"th\",\"tr\":\"tr\",\"vi\":\"vi\",\"it\":\"it\",\"pt\":\"pt\",\"ar\":\"ar\",\"zh\":\"exception\",\"zh_HK\":\"zh-hant\",\"zh_TW\":\"zh-hant\",\"zh_MO\":\"zh-hant\",\"zh_CN\":\"zh-hans\",\"zh_SG\":\"zh-hans\"}")
            } catch (e: JSONException) {
                Logger.coreLog("[Configuration] processLanguage() jsonDataStandardLanguageTable e: ${e.message}", Logger.LogType.Warning)
                JSONObject()
            }
        val exceptionLanguageTable =
            try {
                JSONObject(
                    "{\"zh\":\"zh-hant\"}"
                )
            } catch (e: JSONException) {
                Logger.coreLog("[Configuration] processLanguage() jsonDataExceptionLanguageTable e: ${e.message}", Logger.LogType.Warning)
                JSONObject()
            }

        var scriptCode: String? = null
        // Locale.getScript is reached by reflection and only on API 21 or higher. On failure
        // scriptCode stays null and the script step is skipped.
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                val cls = Locale.getDefault().javaClass
                val method = cls.getMethod("getScript")
                scriptCode = (method.invoke(Locale.getDefault()) as String).lowercase(Locale.US)
            } catch (ignored: Exception) {
                ignored.stackTrace
            }
        }

        var resolvedLanguage: String? = null
        currentLanguage = currentLanguage.lowercase(Locale.US)
        if (scriptCode != null) {
            scriptCode = String.format("%s-%s", currentLanguage, scriptCode)
            scriptCode = scriptCode.lowercase(Locale.US);
            resolvedLanguage = try {
                standardLanguageTable.opt(scriptCode) as? String
            } catch (e: Exception) {
                Logger.coreLog("[Configuration] processLanguage() scriptCode e: ${e.message}", Logger.LogType.Warning)
                null
            }
        }

        // Uppercased so that keys such as "zh_TW" match, while the language part was lowercased
        // above.
        val country: String = Locale.getDefault().country.uppercase(Locale.US)
        if (resolvedLanguage == null) {
            scriptCode = String.format("%s_%s", currentLanguage, country)
            resolvedLanguage = try {
                standardLanguageTable.opt(scriptCode) as? String
            } catch (e: Exception) {
                Logger.coreLog("[Configuration] processLanguage() countryCode e: ${e.message}", Logger.LogType.Warning)
                null
            }
        }

        if (resolvedLanguage == null) {
            scriptCode = currentLanguage.lowercase(Locale.US)
            resolvedLanguage = try {
                // A table value of "exception" marks a bare code that needs the second table; in
                // the table above only "zh" has it.
                if (standardLanguageTable.opt(scriptCode) == "exception") {
                    exceptionLanguageTable.opt(scriptCode) as? String
                } else {
                    standardLanguageTable.opt(scriptCode) as? String
                }
            } catch (e: Exception) {
                Logger.coreLog("[Configuration] processLanguage() currentLanguage e: ${e.message}", Logger.LogType.Warning)
                null
            }
        }

        // Every call, including the one in gameLanguage's initializer, saves the result under
        // HIVE_LANGUAGE and updates HiveContext before returning.
        currentLanguage = resolvedLanguage ?: HIVE_LANGUAGE_DEFAULT.value

        (PropertyManager.getInstance(CORE_CONFIG)).apply {
            set(HIVE_LANGUAGE, currentLanguage)
            write()
        }
        HiveContext.updateLocale(currentLanguage)

        return currentLanguage
    }

    enum class ZoneType(val value: String) {
        REAL("real"),
        SANDBOX("sandbox"),
        TEST("test"),
        DEV("dev");

        companion object {
            /**
             * Exact, case-sensitive match on the lowercase value; unknown text such as "Real"
             * yields REAL.
             */
            fun getEnum(value: String) : ZoneType {
                values().forEach {
                    if (value == it.value) return it
                }
                return REAL
            }
        }
    }

    enum class HIVELanguage(val value: String) {
        LanguageAR("ar"),
        LanguageDE("de"),
        LanguageEN("en"),
        LanguageES("es"),
        LanguageFR("fr"),
        LanguageIN("in"),
        LanguageIT("it"),
        LanguageJA("ja"),
        LanguageKO("ko"),
        LanguagePT("pt"),
        LanguageRU("ru"),
        LanguageTH("th"),
        LanguageTR("tr"),
        LanguageVI("vi"),
        LanguageZHS("zh-hans"),
        LanguageZHT("zh-hant");

        companion object {
            /**
             * Exact, case-sensitive match on value; any other code yields LanguageEN.
             */
            fun getEnum(value: String) : HIVELanguage {
                values().forEach {
                    if (value == it.value) return it
                }
                return LanguageEN
            }
        }
    }

    private const val HIVE_ANALYTICS_ID = "coreconfig.hive_analytics_id"
    private const val HIVE_AGE_GATE_U13 = "coreconfig.hive_age_gate_u13"
    private const val HIVE_COUNTRY_DEFAULT = "UNKNOWN"
    private const val HIVE_COUNTRY = "coreconfig.hive_country"
    private const val HIVE_LANGUAGE = "coreconfig.hive_language"
    private const val HIVE_TIMEZONE = "coreconfig.hive_timezone"
    /**
     * Name of the PropertyManager store that holds each coreconfig entry read and written in this
     * object.
     */
    private const val CORE_CONFIG = "hivecoreconfig.dat"
    private const val MIRROR_URL = "coreconfig.mirror_url"
    private const val WHITELIST_DOMAIN = "coreconfig.whitelist_domain"
}

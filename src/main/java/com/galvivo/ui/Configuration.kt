package com.galvivo.ui

import android.content.Context
import com.prilerex.hivecore.HiveContext
import org.json.JSONObject
import java.util.Locale

/**
 * Settings of the SDK's screens: theme, orientation and the v1 agreement flag, plus what the
 * registered service provides (game language, resource context, client information).
 */
object Configuration {
    /**
     * Until setService, the game language and resource context come from the core, and
     * getJsonObjectCI returns null.
     */
    private var service: ConfigurationContract.Service? = null

    fun setService(service: ConfigurationContract.Service) {
        this.service = service
    }

    /** The client information sent with web requests, or null while no service is registered. */
    fun getJsonObjectCI(): JSONObject? = service?.getServiceJSONObjectCI()

    /** The service's resource context, or else the core's. */
    val resourceContext: Context
        get() = service?.getServiceResourceContext() ?: HiveContext.resourceContext

    val gameLanguage: String
        get() = service?.getServiceGameLanguage() ?: com.prilerex.hivecore.Configuration.gameLanguage

    /**
     * The JvmName lets Java see the property as hiveTheme() and hiveTheme(x). Without it, its JVM
     * accessors would clash with getHiveTheme and setHiveTheme below.
     */
    @get:JvmName("hiveTheme")
    @set:JvmName("hiveTheme")
    var hiveTheme: HiveTheme = HiveTheme.hiveLight

    fun getHiveTheme(): HiveTheme = hiveTheme

    fun setHiveTheme(theme: HiveTheme) {
        hiveTheme = theme
    }

    /**
     * UNDEFINED until a caller sets one.
     */
    private var hiveOrientation = HiveOrientation.UNDEFINED

    fun getHiveOrientation(): HiveOrientation = hiveOrientation

    fun setHiveOrientation(orientation: HiveOrientation) {
        hiveOrientation = orientation
    }

    /**
     * True until a caller sets it.
     */
    private var authV1Agreement = true

    fun getAuthV1Agreement(): Boolean = authV1Agreement

    fun setAuthV1Agreement(agreement: Boolean) {
        authV1Agreement = agreement
    }

    enum class HiveTheme(val value: String) {
        hiveLight("hiveLight"),
        hiveDark("hiveDark");

        /**
         * Locale.US keeps the result the same on every device, for example "hiveLight" to
         * "hivelight".
         */
        val lowerCaseValue: String
            get() = value.lowercase(Locale.US)
    }

    enum class HiveOrientation(val value: String) {
        ALL("all"),
        PORTRAIT("portrait"),
        LANDSCAPE("landscape"),
        UNDEFINED("undefined");

        /**
         * A null value matches no entry, so it also gives UNDEFINED.
         */
        companion object {
            /** Matches the value case-insensitively; anything else is UNDEFINED. */
            fun getEnum(value: String?): HiveOrientation =
                values().firstOrNull { it.value.equals(value, ignoreCase = true) } ?: UNDEFINED
        }
    }
}

package com.prilerex.hivecore

import android.content.Context
import android.content.res.Configuration as AndroidConfiguration
import java.util.Locale

/**
 * The context the SDK's screens read their resources from: the app's context set to the game
 * language and the current orientation.
 */
object HiveContext {
    private var locale: Locale? = null
    private var orientation: Int = AndroidConfiguration.ORIENTATION_UNDEFINED
    private var context: Context? = null

    /**
     * Built on first read from the init context and cached until the locale or orientation
     * changes. Reading it before the init context is set throws, because that property is
     * lateinit.
     */
    val resourceContext: Context
        get() = context ?: wrap(HiveCoreInitProvider.initContext).also { context = it }

    /** Takes a game language such as "ko", "zh-hans" or "zh-hant". */
    fun updateLocale(language: String) {
        locale = Locale.forLanguageTag(language)
        // Dropping the cache makes the next resourceContext read rebuild it with the new language.
        context = null
    }

    fun updateOrientation(orientation: Int) {
        this.orientation = orientation
        // Same as updateLocale: the next read rebuilds the context with this orientation.
        context = null
    }

    /** [base] with the game language and orientation applied, for an activity's attachBaseContext. */
    fun wrap(base: Context): Context =
        if (locale == null && orientation == AndroidConfiguration.ORIENTATION_UNDEFINED) base else create(base)

    private fun create(base: Context): Context {
        // This is a copy, so the base context's own configuration is left as it was.
        val config = AndroidConfiguration(base.resources.configuration)
        locale?.let { config.setLocale(it) }
        if (orientation != AndroidConfiguration.ORIENTATION_UNDEFINED) config.orientation = orientation
        return base.createConfigurationContext(config)
    }
}

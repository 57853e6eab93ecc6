package com.galvivo.ui

import android.content.Context
import org.json.JSONObject

/**
 * What the UI module's [Configuration] reads from the SDK that registers itself as its service.
 */
interface ConfigurationContract {
    /**
     * Registered through Configuration.setService. Every call must return a non-null value.
     */
    interface Service {
        fun getServiceGameLanguage(): String
        fun getServiceResourceContext(): Context
        fun getServiceJSONObjectCI(): JSONObject
        fun getConnectTimeoutSeconds(): Int
    }
}

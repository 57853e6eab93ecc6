package com.galvivo.base

import android.content.Context

/**
 * A store's services outside of billing: the advertising id and the security provider. The
 * adapter of a store is created on first request, from its class when the app ships it.
 */
abstract class MarketProviderAdapter(val providerType: ProviderType) {

    enum class ProviderType(val className: String) {
        /**
         * The class is loaded by this name through reflection; if it is absent or renamed,
         * getInstance returns null.
         */
        GOOGLE_PLAY("com.galvivo.MarketGooglePlay")
    }

    /** Looks up the advertising id and whether ad tracking is limited, and reports them to [callback]. */
    open fun getAdvertisingClientInfo(context: Context, callback: (String?, Boolean?) -> Unit) {}

    open fun installProvider(context: Context) {}

    companion object {
        /**
         * A null result is cached too, so a missing class is looked up only once.
         */
        private val adapters = mutableMapOf<ProviderType, MarketProviderAdapter?>()

        @JvmStatic
        fun getInstance(providerType: ProviderType): MarketProviderAdapter? = synchronized(adapters) {
            adapters.getOrPut(providerType) {
                try {
                    // Needs a no-argument constructor that reflection can call; any failure yields
                    // null.
                    Class.forName(providerType.className).getDeclaredConstructor().newInstance() as MarketProviderAdapter
                } catch (e: Exception) {
                    null
                }
            }
        }
    }
}

package com.daldavel.module.adapter

/**
 * The game-side module layer as the SDK sees it: the SDK asks the adapter that was set here to
 * move the data of the older (v1) modules into its own stores.
 */
abstract class LegacyModuleApater {

    abstract fun migrateSdkv1PropData(): Boolean

    companion object {
        /**
         * Null until setModuleAdapter is called, and getInstance then returns null, so callers
         * must check.
         */
        private var moduleAdapter: LegacyModuleApater? = null

        fun setModuleAdapter(adapter: LegacyModuleApater?) {
            moduleAdapter = adapter
        }

        fun getInstance(): LegacyModuleApater? = moduleAdapter
    }
}

package com.prilerex.hivecore

/** Facts about the app that the SDK runs in. */
object Product {
    /** The app's package name, or null before the init context is known. */
    fun getAppIdentifier(): String? =
        if (HiveCoreInitProvider.isInitContextInitialized()) HiveCoreInitProvider.initContext.packageName else null
}

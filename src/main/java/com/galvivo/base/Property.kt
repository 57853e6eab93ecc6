package com.galvivo.base

/** The SDK's own settings file (sign-in state, agreements, flags). */
class Property private constructor() : CacheProperty("hiveproperty.dat") {

    enum class PropertySaveOption {
        /** An empty value is stored as an empty string instead of removing the key. */
        SaveEmptyString
    }

    fun setValue(key: String, value: String?, option: PropertySaveOption) {
        // Only an empty string with SaveEmptyString is kept as "". A null value still removes the
        // key.
        if (value == "" && option == PropertySaveOption.SaveEmptyString) {
            store[key] = ""
        } else {
            setValue(key, value)
        }
    }

    companion object {
        /**
         * The one instance for hiveproperty.dat.
         */
        val INSTANCE = Property()
    }
}

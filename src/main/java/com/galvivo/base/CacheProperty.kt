package com.galvivo.base

import com.prilerex.hivecore.PropertyManager

/**
 * A key-value file of the SDK: changes stay in memory until writeProperties() saves them.
 */
open class CacheProperty(fileName: String) {
    /**
     * Protected so subclasses such as Property can store values, including empty strings, without
     * the removal rule below.
     */
    protected val store = PropertyManager.getInstance(fileName)

    fun getValue(key: String): String? = store[key]

    /**
     * The default is returned only when the key is missing from the store.
     */
    fun getValue(key: String, defaultValue: String): String = store[key, defaultValue]

    /** A null or empty value removes the key. */
    open fun setValue(key: String, value: String?) {
        if (value.isNullOrEmpty()) store.remove(key) else store[key] = value
    }

    fun removeValue(key: String) = store.remove(key)

    fun writeProperties(): Boolean = store.write()
}

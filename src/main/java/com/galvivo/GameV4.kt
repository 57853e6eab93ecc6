/*
 * Defines a provider enum whose companion builds a map from each constant's string value back to
 * the constant, for reverse lookup.
 */
package com.galvivo

import java.io.Serializable
import java.util.HashMap

 object GameV4 {
    val TAG: String = GameV4::class.java.getSimpleName()

    enum class ProviderType(val value: String) : Serializable {
        GOOGLE("google");

        companion object {
            private val map: HashMap<String, ProviderType> = HashMap<String, ProviderType>()

            init {
                for (type in ProviderType.values()) {
                    map.put(type.value, type)
                }
            }

            /**
             * Exact, case-sensitive match: "google" yields GOOGLE, "Google" yields null.
             */
            fun getProviderType(key: String): ProviderType? {
                return map.get(key)
            }
        }
    }
}

package com.prilerex.hivecore

import java.io.File
import java.util.Properties

/**
 * Key-value stores kept in the app's files directory, one file each. Reads and writes change the
 * store in memory; write() saves it.
 */
object PropertyManager {
    /**
     * There is one Store per file name, so all callers share its memory and its lock.
     */
    private val stores = mutableMapOf<String, Store>()

    /**
     * Synchronized, so two threads asking for the same name get the same Store.
     */
    @Synchronized
    fun getInstance(fileName: String): Store = stores.getOrPut(fileName) { Store(fileName) }

    class Store internal constructor(private val fileName: String) {
        private val properties = Properties()
        private var loaded = false

        /** Loads the file once the init context is known; values set before that are kept. */
        @Synchronized
        private fun load(): Properties {
            // Before the init context exists, loaded stays false, so a later call reads the file.
            if (!loaded && HiveCoreInitProvider.isInitContextInitialized()) {
                loaded = true
                val file = file()
                if (file.exists()) {
                    try {
                        val saved = Properties().apply { file.inputStream().use { load(it) } }
                        // putIfAbsent keeps values set before the load. Example: set("a", "1")
                        // runs before the context exists and the file holds a=0; the store keeps
                        // a=1.
                        saved.stringPropertyNames().forEach { properties.putIfAbsent(it, saved.getProperty(it)) }
                    } catch (e: Exception) {
                        // loaded is already true, so a failed read is not retried. The store goes
                        // on with what is in memory.
                        Logger.coreLog("[PropertyManager] load($fileName) exception : $e", Logger.LogType.Warning)
                    }
                }
            }
            return properties
        }

        private fun file() = File(HiveCoreInitProvider.initContext.filesDir, fileName)

        @Synchronized
        operator fun get(key: String): String? = load().getProperty(key)

        @Synchronized
        operator fun get(key: String, default: String): String = load().getProperty(key, default)

        @Synchronized
        operator fun set(key: String, value: String) {
            load()[key] = value
        }

        @Synchronized
        fun remove(key: String) {
            load().remove(key)
        }

        /** Saves the store; false when there is no context yet or the file can't be written. */
        @Synchronized
        fun write(): Boolean {
            // Load first. Otherwise the file would be replaced by only the in-memory values, and
            // saved keys not yet read would be lost.
            load()
            if (!HiveCoreInitProvider.isInitContextInitialized()) return false
            return try {
                // store writes the whole set and replaces the file.
                file().outputStream().use { properties.store(it, null) }
                true
            } catch (e: Exception) {
                Logger.coreLog("[PropertyManager] write($fileName) exception : $e", Logger.LogType.Warning)
                false
            }
        }
    }
}

package com.prilerex.hivecore

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

/**
 * Started by the system before the application's activities; it keeps the application context
 * for the SDK's core. It serves no data.
 */
open class HiveCoreInitProvider : ContentProvider() {

    /**
     * Content providers are created before Application.onCreate, so initContext is set before the
     * rest of the SDK asks for it.
     */
    override fun onCreate(): Boolean {
        context?.let { setInitContext(it) }
        return false
    }

    /**
     * Every data call answers nothing: a null cursor, type or uri, or 0 rows.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        /**
         * These JVM names keep the property's accessors from clashing with getInitContext and
         * setInitContext below, which would have the same signatures.
         */
        @get:JvmName("initContext")
        @set:JvmName("initContext")
        lateinit var initContext: Context

        @JvmStatic
        fun getInitContext(): Context = initContext

        /** Keeps the application context where there is one. */
        @JvmStatic
        fun setInitContext(context: Context) {
            // A context whose applicationContext is null is kept as it is.
            initContext = context.applicationContext ?: context
        }

        /**
         * Check this before reading initContext, because reading the lateinit unset throws.
         */
        @JvmStatic
        fun isInitContextInitialized(): Boolean = ::initContext.isInitialized
    }
}

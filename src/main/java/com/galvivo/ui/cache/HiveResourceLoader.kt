package com.galvivo.ui.cache

import com.galvivo.ui.Logger
import java.net.HttpURLConnection
import java.net.URL

/**
 * Caches the images of the SDK's web pages in memory, so a page shown again does not download
 * them again. At most [MAX_BYTES] are kept; the oldest entries go first.
 */
object HiveResourceLoader {
    private const val MAX_BYTES = 8 * 1024 * 1024
    /**
     * Access order: each get moves its entry to the end, so delayed() drops the least recently
     * used first.
     */
    private val cache = LinkedHashMap<String, ByteArray>(16, 0.75f, true)
    /**
     * The sum of the cached arrays' sizes. It changes only under this object's lock, together with
     * cache.
     */
    private var size = 0

    /** Called when a page starts: entries over the size limit are dropped now, not while loading. */
    @Synchronized
    fun delayed() {
        val iterator = cache.entries.iterator()
        while (size > MAX_BYTES && iterator.hasNext()) {
            size -= iterator.next().value.size
            iterator.remove()
        }
    }

    /** The image at [url], from the cache or downloaded now; null when it can't be had. */
    fun loadResourceImmediately(url: String): ByteArray? {
        // Only the lookup and the store are locked, not the download. Two callers may fetch the
        // same url at once; the later put replaces the earlier and size is corrected.
        synchronized(this) { cache[url] }?.let { return it }
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                // Any status but 200 gives null and caches nothing; the finally still disconnects.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
                connection.inputStream.use { it.readBytes() }.also {
                    synchronized(this) {
                        cache.put(url, it)?.let { old -> size -= old.size }
                        size += it.size
                    }
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Logger.w("[HiveResourceLoader] load $url exception : $e")
            null
        }
    }
}

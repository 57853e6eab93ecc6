package com.galvivo.ui

import android.net.Uri

/** A link the SDK's web pages open, split into its parts. */
class Scheme(uri: Uri) {
    val url: String = uri.toString()
    val scheme: String? = uri.scheme
    val host: String? = uri.host
    val path: String? = uri.path
    /**
     * An opaque URI such as mailto: has no query to read. Each name keeps its first value, and ""
     * for a name given without one.
     */
    val parameter: Map<String, String> =
        if (uri.isHierarchical) uri.queryParameterNames.associateWith { uri.getQueryParameter(it) ?: "" } else emptyMap()

    override fun toString(): String = "Scheme(url=$url, scheme=$scheme, host=$host, path=$path, parameter=$parameter)"
}

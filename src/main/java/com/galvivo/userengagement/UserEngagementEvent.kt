/*
 * Parses a URI string into scheme, host, path and query parts, checks each against allowed values,
 * and turns the result into JSON for an events payload. The constructor parses the string and then
 * runs the scheme, host and path checks in that order. A failed check does not stop construction;
 * it only records its code in validationResult. The JSON builders also record INVALIDJSONFORMAT
 * when they fail. A companion object keeps one query-parameter map shared by all instances, which
 * appendQueryParameters uses up and clears.
 */
package com.galvivo.userengagement

import android.net.Uri
import com.galvivo.base.Android
import com.galvivo.promotion.PromotionImpl
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class UserEngagementEvent @Throws(Exception::class)
constructor(arg: String) {


    enum class ValidationResult(val value: Int) {
        OK(0),
        FAIL(-1000),
        INVALIDURI(-1001),
        INVALIDSCHEME(-1002),
        INVALIDHOST(-1003),
        INVALIDJSONFORMAT(-1004),
        INVALIDPATH(-1005),
        UNKNOWNERROR(-2000)
    }

    private lateinit var uri: Uri
    var scheme: String? = null
        private set
    var host: String? = null
        private set
    var path: String? = null
        private set
    var query: String? = null
        private set
    private lateinit var queryParameterNames: Set<String>
    private var queryData: String? = null
    var validationResult = ValidationResult.OK
        private set
    /**
     * The constructor replaces this with the result of toJsonWithQueryData, which can be null.
     */
    var ueJsonData: JSONObject? = JSONObject()

    /**
     * Builds a new map from the parsed URI each time it is read.
     */
    val hashMapQuery: HashMap<String, String> get() {
        val res = HashMap<String, String>()
        for (key in queryParameterNames) {
            res[key] = uri.getQueryParameter(key)
        }
        return res
    }

    init {
        try {
            uri = Uri.parse(arg)
            // Scheme
            scheme = uri.scheme
            // Each validator only writes its code when it fails, so the last failing check wins.
            // For example, a bad scheme followed by a bad host leaves INVALIDHOST.
            validateScheme()
            // Host
            host = uri.host
            validateHost()
            // Path
            path = uri.path
            validatePath()

            // Query
            query = uri.query
            queryParameterNames = uri.queryParameterNames
            // Reads the parameter whose name is the literal "?" and stores its value as queryData.
            queryData = uri.getQueryParameter("?")
            ueJsonData = toJsonWithQueryData()
        } catch (e: Exception) {
            e.printStackTrace()
            // Parse or JSON exceptions are rethrown after this, so construction itself fails.
            validationResult = ValidationResult.INVALIDURI
            throw e
        }

    }

    fun toJson(): JSONObject? {
        val json = JSONObject()
        try {
            json.put("scheme", scheme)
            json.put("host", host)
            json.put("path", path)
            json.put("query", toJsonQuery())
        } catch (e: JSONException) {
            e.printStackTrace()
            validationResult = ValidationResult.INVALIDJSONFORMAT
            return null
        }

        return json
    }

    fun toJsonWithQueryData(): JSONObject? {
        var json = JSONObject()
        try {
            // The return inside run leaves toJsonWithQueryData early, so a null from toJson
            // becomes a null result here.
            json = this.toJson() ?: run {
                validationResult = ValidationResult.INVALIDJSONFORMAT
                return null
            }
            json.put("queryData", queryData)

        } catch (e: Exception) {
            e.printStackTrace()
            validationResult = ValidationResult.INVALIDJSONFORMAT
            return null
        }

        return json
    }

    /**
     * Wraps ueJsonData as the only element of the array, giving
     * {"events":[{"index":0,"event":...}]}. Any exception yields null.
     */
    fun toEventsString(): String? {
        val arr = JSONArray()
        try {
            val temp = JSONObject()
            temp.put("index", 0)
            temp.put("event", ueJsonData)
            arr.put(0, temp)
            val result = JSONObject()
            result.put("events", arr)
            return result.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    private fun validateScheme(): Boolean {
        val res = when (scheme) {
            // A missing scheme passes only when Android.packageName is also null.
            null -> scheme == Android.packageName
            "push", "intent", "interwork" -> true
            Android.packageName -> true
            else -> false
        }
        if (!res) {
            validationResult = ValidationResult.INVALIDSCHEME
        }
        return res
    }

    private fun validateHost(): Boolean {
        var res = false
        when (host) {
            "hive" -> res = true
            "game" -> res = true
            else -> res = false
        }
        if (!res) {
            validationResult = ValidationResult.INVALIDHOST
        }
        return res
    }

    private fun validatePath(): Boolean {
        var res = false
        if(host == "hive") {
            // For host "hive", the path must be non-null and getInterworkApi must return non-null
            // for it. Every other host accepts any path, even null.
            res = path?.let { PromotionImpl.InterworkApi.getInterworkApi(it)?.let { true } ?:false} ?: false
        }else{
            res = true
        }
        if (!res) {
            validationResult = ValidationResult.INVALIDPATH
        }
        return res
    }

    private fun toJsonQuery(): JSONObject? {
        val queryJson = JSONObject()
        try {
            // On a JSONException this returns null, and toJson then puts that null under "query".
            for (key in queryParameterNames) {
                queryJson.put(key, uri.getQueryParameter(key))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            validationResult = ValidationResult.INVALIDJSONFORMAT
            return null
        }

        return queryJson
    }

    companion object {
        /**
         * setQueryParameters stores the caller's map itself, not a copy. Clearing it later
         * therefore also empties the caller's map.
         */
        private var queryParameters = HashMap<String, String>()

        fun clearQueryParameters() {
            queryParameters.clear()
        }

        fun setQueryParameters(parameters: HashMap<String, String>) {
            queryParameters = parameters
        }

        fun getQueryParametersThenClear(): HashMap<String, String> {
            // The copy is taken before clearing, so the returned map keeps the entries.
            val data = HashMap<String, String>(queryParameters)
            clearQueryParameters()
            return data
        }

        fun appendQueryParameters(jsonObject: JSONObject?): JSONObject? {
            if (jsonObject == null) {
                return null
            }
            val queryParameters = getQueryParametersThenClear()
            val keySet = queryParameters.keys
            for (key in keySet) {
                // Keys already in jsonObject are kept. If jsonObject has "a":1 and the stored map
                // has a→2, "a" stays 1. The stored parameters are still cleared either way.
                if (!jsonObject.has(key)) {
                    try {
                        jsonObject.put(key, queryParameters[key])
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
            }
            return jsonObject
        }
    }
}

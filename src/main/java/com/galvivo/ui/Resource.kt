package com.galvivo.ui

import android.content.Context
import android.util.Xml
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream

/**
 * Looks up the SDK's resources by name in the app's package, and reads XML settings files.
 */
object Resource {
    /**
     * getIdentifier returns 0 when no resource has that name and type. The id getters below pass
     * that 0 on.
     */
    private fun id(context: Context, name: String, type: String): Int =
        context.resources.getIdentifier(name, type, context.packageName)

    /**
     * A null context falls back to Configuration.resourceContext.
     */
    fun getLayoutId(context: Context?, name: String): Int = (context ?: Configuration.resourceContext).let { id(it, name, "layout") }

    fun getViewId(context: Context, name: String): Int = id(context, name, "id")

    /**
     * This throws Resources.NotFoundException when no dimen has that name.
     */
    fun getDimensionPixelSize(context: Context, name: String): Int =
        context.resources.getDimensionPixelSize(id(context, name, "dimen"))

    /** The style of the current theme (light or dark) for the SDK's screens. */
    fun getHiveStyleId(context: Context): Int = id(
        context,
        if (Configuration.hiveTheme == Configuration.HiveTheme.hiveDark) "HiveTheme.Dark" else "HiveTheme.Light",
        "style"
    )

    /** The string in the game language, or null when there is none by that name. */
    fun getString(name: String): String? = Configuration.resourceContext.let { context ->
        id(context, name, "string").takeIf { it != 0 }?.let { context.getString(it) }
    }

    /** The raw resource by name, or null when the app has none. */
    fun openRawResource(context: Context, name: String?): InputStream? =
        name?.let { id(context, it, "raw") }?.takeIf { it != 0 }?.let { context.resources.openRawResource(it) }

    /**
     * XML as JSON: each element becomes a key holding its text, or an object of its attributes
     * (as "@name") and child elements; repeated elements become an array. Null when the XML is
     * not well formed.
     */
    fun readXmlToJSON(input: InputStream): JSONObject? = try {
        input.use {
            val parser = Xml.newPullParser()
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(it, null)
            val root = JSONObject()
            // Skips anything before the root element, such as the declaration, comments and
            // whitespace.
            while (parser.next() != XmlPullParser.START_TAG) Unit
            add(root, parser.name, readElement(parser))
            root
        }
    } catch (e: Exception) {
        Logger.w("[Resource] readXmlToJSON exception : $e")
        null
    }

    private fun readElement(parser: XmlPullParser): Any {
        val element = JSONObject()
        for (i in 0 until parser.attributeCount) element.put("@" + parser.getAttributeName(i), parser.getAttributeValue(i))
        val text = StringBuilder()
        // Text pieces around child elements are joined together. They are dropped when the element
        // has any attribute or child.
        while (parser.next() != XmlPullParser.END_TAG) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> add(element, parser.name, readElement(parser))
                XmlPullParser.TEXT -> text.append(parser.text)
            }
        }
        // For example, <a x="1">hi</a> gives {"@x":"1"} and drops "hi", while <a> hi </a> gives
        // "hi".
        return if (element.length() == 0) text.toString().trim() else element
    }

    private fun add(parent: JSONObject, name: String, value: Any) {
        // The first value is stored plain, a second turns both into an array, and later ones are
        // appended. For example, <r><i>1</i><i>2</i></r> gives {"r":{"i":["1","2"]}}.
        when (val existing = parent.opt(name)) {
            null -> parent.put(name, value)
            is JSONArray -> existing.put(value)
            else -> parent.put(name, JSONArray().put(existing).put(value))
        }
    }
}

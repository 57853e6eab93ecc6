/*
 * Maps SDK data classes to and from JSON by reflection. toJSON walks the fields that fields()
 * finds and converts each value with toJsonValue; toDataModel walks the same fields and converts
 * each JSON value to the field's declared type, calling fromJsonValue for nested models and lists.
 * Both directions depend on field names matching the JSON keys exactly.
 */
package com.galvivo.base

import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

/**
 * Base of the SDK's data classes. Unless a class overrides them, its fields are written to and
 * read from JSON under their own names: strings, numbers, booleans, JSON values, nested models and
 * lists of these.
 */
open class DataModel {

    /**
     * A null field is written as JSONObject.NULL, so its key is still present in the output.
     */
    open fun toJSON(): JSONObject = JSONObject().also { json ->
        fields().forEach { field -> json.put(field.name, toJsonValue(field.get(this))) }
    }

    /**
     * A key missing from the JSON leaves its field untouched. A value that cannot be converted
     * leaves a primitive field as it was, but sets a nullable field to null: "abc" for an Int?
     * field gives null, while "12" gives 12.
     */
    open fun toDataModel(json: JSONObject) {
        fields().forEach { field ->
            if (!json.has(field.name)) return@forEach
            val value = json.opt(field.name)
            // For any other type, a value that fromJsonValue cannot convert is skipped, so the
            // field keeps its value.
            val converted: Any? = when (field.type) {
                // JSON null becomes Kotlin null, and any other value is turned into text, so the
                // number 5 becomes "5".
                String::class.java -> if (value == JSONObject.NULL) null else value.toString()
                Int::class.javaPrimitiveType, Int::class.javaObjectType -> (value as? Number)?.toInt() ?: value.toString().toIntOrNull()
                Long::class.javaPrimitiveType, Long::class.javaObjectType -> (value as? Number)?.toLong() ?: value.toString().toLongOrNull()
                Double::class.javaPrimitiveType, Double::class.javaObjectType -> (value as? Number)?.toDouble() ?: value.toString().toDoubleOrNull()
                Float::class.javaPrimitiveType, Float::class.javaObjectType -> (value as? Number)?.toFloat() ?: value.toString().toFloatOrNull()
                // toBooleanStrictOrNull accepts only "true" or "false", so a string such as "1"
                // gives null.
                Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> value as? Boolean ?: value.toString().toBooleanStrictOrNull()
                else -> fromJsonValue(value, field.genericType) ?: return@forEach
            }
            // A primitive field cannot hold null, so a null result is skipped for it.
            if (converted != null || !field.type.isPrimitive) field.set(this, converted)
        }
    }

    override fun toString(): String = "[${javaClass.simpleName}] ${toJSON()}"

    /**
     * Walks up from the runtime class and stops before DataModel, so fields of subclasses and
     * intermediate superclasses are included. Static and synthetic fields are left out, and
     * private fields are made accessible.
     */
    private fun fields() = generateSequence<Class<*>>(javaClass) { it.superclass }
        .takeWhile { it != DataModel::class.java }
        .flatMap { it.declaredFields.asSequence() }
        .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
        .onEach { it.isAccessible = true }

    private fun fromJsonValue(value: Any?, type: Type): Any? {
        // A wildcard type is resolved to its first upper bound, so a list element type declared as
        // `? extends Foo` becomes Foo.
        val resolved = (type as? WildcardType)?.upperBounds?.firstOrNull() ?: type
        val raw = ((resolved as? ParameterizedType)?.rawType ?: resolved) as? Class<*> ?: return null
        return when {
            // A value that is already of the target type is returned as it is, for example a
            // JSONObject field.
            raw.isInstance(value) -> value
            // A nested model needs a no-argument constructor; any failure gives null.
            value is JSONObject && DataModel::class.java.isAssignableFrom(raw) -> runCatching {
                (raw.getDeclaredConstructor().apply { isAccessible = true }.newInstance() as DataModel).apply { toDataModel(value) }
            }.getOrNull()
            // Matches fields whose type an ArrayList can be assigned to, such as List or
            // Collection. Items that cannot be converted become null entries; they are not
            // dropped.
            value is JSONArray && raw.isAssignableFrom(ArrayList::class.java) -> {
                val itemType = (resolved as? ParameterizedType)?.actualTypeArguments?.firstOrNull() ?: Any::class.java
                (0 until value.length()).map { fromJsonValue(value.opt(it), itemType) }
            }
            // Converts list items to boxed types, so a JSON 3 in a List<Long> becomes 3L.
            value is Number && raw == Int::class.javaObjectType -> value.toInt()
            value is Number && raw == Long::class.javaObjectType -> value.toLong()
            value is Number && raw == Double::class.javaObjectType -> value.toDouble()
            value is Number && raw == Float::class.javaObjectType -> value.toFloat()
            else -> null
        }
    }

    /**
     * Enums are written by name, and any type not listed here is written as its toString().
     */
    private fun toJsonValue(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is DataModel -> value.toJSON()
        is Collection<*> -> JSONArray().also { array -> value.forEach { array.put(toJsonValue(it)) } }
        is Array<*> -> JSONArray().also { array -> value.forEach { array.put(toJsonValue(it)) } }
        is Map<*, *> -> JSONObject().also { obj -> value.forEach { (k, v) -> obj.put(k.toString(), toJsonValue(v)) } }
        is Enum<*> -> value.name
        is String, is Number, is Boolean, is JSONObject, is JSONArray -> value
        else -> value.toString()
    }
}

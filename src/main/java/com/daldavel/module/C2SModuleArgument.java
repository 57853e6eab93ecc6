/*
 * Reads a JSONObject by walking its keys and converting each value with fromJson, which calls
 * itself for nested objects and arrays. Writing goes the other way through toJson, also recursive,
 * which toJSONObject and toString use. The typed getters turn whatever value is stored into the
 * type asked for, with a fixed default when the key is missing.
 */
package com.daldavel.module;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The argument or result of a C2SModule call: a map from names to values, read from and written
 * to JSON. Nested JSON objects become C2SModuleArguments and JSON arrays become Object[], in both
 * directions.
 */
public class C2SModuleArgument extends HashMap<String, Object> {

    public C2SModuleArgument() {
    }

    public C2SModuleArgument(C2SModuleArgument other) {
        super(other);
    }

    /**
     * A JSONObject has no duplicate keys, so each key is put exactly once.
     */
    public C2SModuleArgument(JSONObject json) throws JSONException {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(key, fromJson(json.get(key)));
        }
    }

    /**
     * JSONObject.NULL becomes Java null, so {"a":null} reads back the same as a missing key; for
     * example [1,{"b":2}] becomes Object[]{1, {b=2}}.
     */
    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return new C2SModuleArgument((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            Object[] items = new Object[array.length()];
            for (int i = 0; i < items.length; i++) {
                items[i] = fromJson(array.get(i));
            }
            return items;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * Any Map becomes a JSONObject with String.valueOf of each key, and any Object[] becomes a
     * JSONArray; other values, Lists included, are returned unchanged, and Java null becomes
     * JSONObject.NULL so that the key is kept.
     */
    private static Object toJson(Object value) throws JSONException {
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return json;
        }
        if (value instanceof Object[]) {
            JSONArray array = new JSONArray();
            for (Object item : (Object[]) value) {
                array.put(toJson(item));
            }
            return array;
        }
        return value == null ? JSONObject.NULL : value;
    }

    /**
     * A JSONException from any nested put makes the whole result null.
     */
    public JSONObject toJSONObject() {
        try {
            return (JSONObject) toJson(this);
        } catch (JSONException e) {
            return null;
        }
    }

    /** A data payload (e.g. saved game data), stored as given. */
    public Object putData(String key, Object value) {
        return put(key, value);
    }

    public Object getObject(String key) {
        return get(key);
    }

    /** Null when absent. */
    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    /** False when absent. */
    public boolean getBoolean(String key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Strings go through Boolean.parseBoolean, so "TRUE" gives true while "yes" or "1" give
        // false.
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /** 0 when absent or not a number. */
    public int getInteger(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            // The string is parsed as a double and truncated, so "3.9" gives 3 and "abc" gives 0;
            // a Number is truncated by intValue, so 2.7 gives 2.
            return value == null ? 0 : (int) Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String toString() {
        JSONObject json = toJSONObject();
        // Falls back to HashMap's own formatting when the JSON conversion returned null.
        return json == null ? super.toString() : json.toString();
    }
}

/*
 * Null-handling helpers for strings going into JSON bodies: wrap keeps the key as JSON null, and
 * toJsonValue sends an empty string instead.
 */
package com.welbelor.mocaa;

import org.json.JSONObject;

/**
 * Values for JSONObject.put that keep the key present when the string is null (org.json's put
 * drops a key whose value is null).
 */
class JsonValues {
    private JsonValues() { }

    /** The string, or JSON null. */
    static Object wrap(String value) {
        return value != null ? value : JSONObject.NULL;
    }

    /** The string, or "". */
    static Object toJsonValue(String value) {
        return value != null ? value : "";
    }
}

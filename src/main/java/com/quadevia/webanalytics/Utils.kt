package com.quadevia.webanalytics

import com.facebook.react.bridge.ReadableMap
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

object Utils {
    // Returns the map as JSON; nested maps and arrays are kept, and a NaN or infinite number throws
    fun convertMapToJson(map: ReadableMap): JSONObject {
        // The cast holds because a ReadableMap's hash map always becomes a JSONObject in toJson.
        return toJson(map.toHashMap()) as JSONObject
    }

    /**
     * Map keys are cast to String, so a key of any other type throws ClassCastException.
     */
    private fun toJson(value: Any?): Any = when (value) {
        // JSONObject.NULL keeps the key, because putting a plain null into a JSONObject removes
        // the key.
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().apply { value.forEach { (key, item) -> put(key as String, toJson(item)) } }
        is List<*> -> JSONArray().apply { value.forEachIndexed { index, item -> put(index, toJson(item)) } }
        else -> value
    }

    // Encodes the text as JavaScript's encodeURIComponent does, so decodeURIComponent gives it back
    fun encodeURIComponent(value: String): String {
        // URLEncoder writes a space as "+" and escapes !'()~, which encodeURIComponent leaves as
        // they are; e.g. "a b!" gives "a+b%21", then "a%20b!".
        return URLEncoder.encode(value, "UTF-8")
            .replace("+", "%20")
            .replace("%21", "!")
            .replace("%27", "'")
            .replace("%28", "(")
            .replace("%29", ")")
            .replace("%7E", "~")
    }

    // Returns the map's JSON text, URI-encoded for the page
    fun getEncodedJSONString(map: ReadableMap): String {
        return encodeURIComponent(convertMapToJson(map).toString())
    }
}

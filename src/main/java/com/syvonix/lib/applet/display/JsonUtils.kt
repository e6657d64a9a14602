package com.syvonix.lib.applet.display

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import org.json.JSONArray
import org.json.JSONObject

/** Readers for JSON values. */
object JsonUtils {

    /** The page ids a publish names, such as "[1,2]"; none where it names none or isn't JSON. */
    fun parseIntArray(ids: String?): IntArray = try {
        val array = JSONArray(ids)
        IntArray(array.length()) { array.getInt(it) }
    } catch (e: Exception) {
        IntArray(0)
    }

    /** A package file's script links, as strings. */
    fun parseLinks(links: JSONArray): List<String> = List(links.length()) { links.getString(it) }

    /** Null, JSON null, and an empty object or array count as empty. */
    fun isEmpty(element: JsonElement?): Boolean = when {
        element == null || element.isJsonNull -> true
        element is JsonObject -> element.size() == 0
        element is JsonArray -> element.size() == 0
        else -> false
    }

    fun isEmpty(json: JSONObject?): Boolean = json == null || json.length() == 0

    /** The entry at [index] as an Int, or 0 where it is missing or no number. */
    fun optIntValue(array: JSONArray, index: Int): Int = array.optInt(index)
}

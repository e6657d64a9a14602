package com.syvonix.lib.applet.display

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import org.json.JSONArray

/** Readers for JSON values. */
object JsonUtils {

    /** A package file's script links, as strings. */
    fun parseLinks(links: JSONArray): List<String> = List(links.length()) { links.getString(it) }

    /** Null, JSON null, and an empty object or array count as empty. */
    fun isEmpty(element: JsonElement?): Boolean = when {
        element == null || element.isJsonNull -> true
        element is JsonObject -> element.size() == 0
        element is JsonArray -> element.size() == 0
        else -> false
    }

    /** The entry at [index] as an Int, or 0 where it is missing or no number. */
    fun optIntValue(array: JSONArray, index: Int): Int = array.optInt(index)
}

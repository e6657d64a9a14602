package com.syvonix.lib.applet.modules.ext

import org.json.JSONArray

fun orElse(value: String?, default: () -> String): String = if (value.isNullOrBlank()) default() else value

/** The page ids a publish names: a JSON array such as "[1,2]"; null when it names none. */
fun parseViewIds(viewIds: String?): IntArray? {
    if (viewIds.isNullOrBlank()) return null
    return try {
        val array = JSONArray(viewIds)
        IntArray(array.length()) { array.getInt(it) }
    } catch (e: Exception) {
        null
    }
}

fun toIterable(array: JSONArray): List<String> = List(array.length()) { array.getString(it) }

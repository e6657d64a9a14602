package com.syvonix.lib.applet.modules.ext

import org.json.JSONArray

fun orElse(value: String?, default: () -> String): String = if (value.isNullOrBlank()) default() else value

/** The string, or where it is null or blank the default's (an empty string for a null default). */
fun String?.orDefault(default: () -> String?): String = if (isNullOrBlank()) default().orEmpty() else this

fun toIterable(array: JSONArray): List<String> = List(array.length()) { array.getString(it) }

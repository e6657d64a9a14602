package com.syvonix.lib.applet.modules.ext

import org.json.JSONArray

fun orElse(value: String?, default: () -> String): String = if (value.isNullOrBlank()) default() else value

fun toIterable(array: JSONArray): List<String> = List(array.length()) { array.getString(it) }

package com.syvonix.lib.applet.modules.ext

import org.json.JSONArray
import org.json.JSONObject

/** The entry at [index] as an Int; throws JSONException where it is missing or no number. */
fun JSONArray.getIntAt(index: Int): Int = getInt(index)

/** True when the object holds no keys. */
fun JSONObject.isEmpty(): Boolean = length() == 0

/** True when the object holds every one of the keys. */
fun JSONObject.containsKeys(vararg keys: String): Boolean = keys.all { has(it) }

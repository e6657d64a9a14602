package com.syvonix.lib.applet.modules.ext

import org.json.JSONArray

/** The entry at [index] as an Int; throws JSONException where it is missing or no number. */
fun JSONArray.getIntAt(index: Int): Int = getInt(index)

package com.syvonix.lib.applet.display

import org.json.JSONArray

/** Readers for JSON values. */
object JsonUtils {

    /** The entry at [index] as an Int, or 0 where it is missing or no number. */
    fun optIntValue(array: JSONArray, index: Int): Int = array.optInt(index)
}

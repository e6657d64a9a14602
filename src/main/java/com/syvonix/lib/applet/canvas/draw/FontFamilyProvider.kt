/*
 * Reads the font family as the string at index 0, or empty if absent.
 */
package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

internal class FontFamilyProvider(private val array: JSONArray) : () -> String {
    override fun invoke(): String = array.optString(0)
}

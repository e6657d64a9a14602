/*
 * Pulls a pixel font size out of a space-separated font string, returning -1 when no token
 * matches.
 */
package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

internal class FontSizeParser(private val array: JSONArray) : () -> Float {
    override fun invoke(): Float {
        // Scanning reversed tokens picks the last px token, e.g. "bold 12px 14px serif" yields 14;
        // "12.5px" never matches.
        val sizeApart = array.optString(0, "").trim().split(" ").filter { it.isNotEmpty() }.asReversed()
        return sizeApart.firstOrNull {
            it.matches(Regex("\\d+px"))
        }?.replace("px", "", true)?.toFloat() ?: -1f
    }
}

/*
 * Reads the text alignment name as the string at index 0, or empty.
 */
package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

internal class TextAlignProvider(private val array: JSONArray) : () -> String {
    override fun invoke(): String = array.optString(0)
}

/*
 * Reads the font style as the string at index 0, or empty if absent.
 */
package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

internal class FontStyleProvider(private val array: JSONArray) : () -> String {
    override fun invoke(): String {
        return array.optString(0)
    }
}

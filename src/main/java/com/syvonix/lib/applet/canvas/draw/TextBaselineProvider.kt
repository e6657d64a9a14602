/*
 * Returns the first entry of its JSON array as a baseline name string.
 */
package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

internal class TextBaselineProvider(private val array: JSONArray) : () -> String {

    override fun invoke(): String {
        return array.optString(0)
    }

}

/*
 * Reads the text size from index 0 as a float, NaN if absent.
 */
package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

internal class TextSizeProvider(private val array: JSONArray) : () -> Float {
    override fun invoke(): Float {
        return array.optDouble(0).toFloat()
    }
}

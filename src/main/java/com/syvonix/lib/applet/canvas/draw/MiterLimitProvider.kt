/*
 * Reads the miter limit from index 0 as a float, NaN if absent.
 */
package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

internal class MiterLimitProvider(private val array: JSONArray) : () -> Float {
    override fun invoke(): Float = array.optDouble(0).toFloat()
}

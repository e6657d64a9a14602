/*
 * Reads the global alpha as an integer from index 0 through JsonUtils.optIntValue.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.display.JsonUtils
import org.json.JSONArray

internal class GlobalAlphaProvider(private val array: JSONArray) : () -> Int {
    override fun invoke(): Int = JsonUtils.optIntValue(array, 0)
}

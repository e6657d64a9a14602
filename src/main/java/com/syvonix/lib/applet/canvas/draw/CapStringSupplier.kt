/*
 * Returns the first entry of its JSON array as a string, used as a cap name.
 */
package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

internal class CapStringSupplier(private val array: JSONArray) : () -> String {

    override fun invoke(): String {
        return array.optString(0)
    }

}

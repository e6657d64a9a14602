/*
 * Declares how a step with a given name is built from its JSON argument array.
 */
package com.syvonix.lib.applet.canvas.paint.action

import org.json.JSONArray

interface StepFactory {
    fun create(name: String, data: JSONArray): Step
}

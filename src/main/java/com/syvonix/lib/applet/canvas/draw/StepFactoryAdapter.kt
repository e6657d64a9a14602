/*
 * Wraps a factory function as a StepFactory and stamps the method name onto each step it creates.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.paint.action.Step
import com.syvonix.lib.applet.canvas.paint.action.StepFactory
import org.json.JSONArray

internal class StepFactoryAdapter(private val factory: (String, JSONArray) -> Step) : StepFactory {
    override fun create(method: String, data: JSONArray): Step {
        return factory(method, data).also {
            it.name = method
        }
    }
}

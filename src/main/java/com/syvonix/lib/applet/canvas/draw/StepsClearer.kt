/*
 * Empties a step list, then releases each step that was removed.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.paint.action.Step

object StepsClearer : (MutableList<out Step>) -> Unit {
    override fun invoke(steps: MutableList<out Step>) {
        // The copy lets the list be emptied before any release call runs.
        val copy = ArrayList(steps)
        steps.clear()
        copy.forEach { it.release() }
    }
}

internal fun MutableList<out Step>.clearSteps() = StepsClearer(this)

/*
 * Makes several steps act as one, passing finish, draw and release to each child in list order;
 * the group's own name starts empty.
 */
package com.syvonix.lib.applet.canvas.paint.action

import android.graphics.Canvas

class StepGroup(private val steps: List<Step>) : Step {

    override var name: String = ""

    override fun finish() {
        steps.forEach {
            it.finish()
        }
    }

    override fun draw(canvas: Canvas) {
        steps.forEach {
            it.draw(canvas)
        }
    }

    override fun release() {
        steps.forEach {
            it.release()
        }
    }
}

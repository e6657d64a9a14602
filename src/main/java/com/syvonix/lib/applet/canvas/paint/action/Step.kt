package com.syvonix.lib.applet.canvas.paint.action

import android.graphics.Canvas

/**
 * A named drawing unit that can be finished, drawn and released.
 */
interface Step {
    var name: String

    fun finish()

    fun draw(canvas: Canvas)

    fun release()
}

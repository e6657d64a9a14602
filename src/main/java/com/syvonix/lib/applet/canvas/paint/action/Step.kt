package com.syvonix.lib.applet.canvas.paint.action

import android.graphics.Canvas

/**
 * A named drawing unit that can be reset, drawn and released.
 */
interface Step {
    var name: String

    fun reset2()

    fun draw(canvas: Canvas)

    fun release()
}

/*
 * Adapts a plain (Canvas, StylePaint) lambda into a DrawAction: draw forwards to the lambda, while
 * release, prepare and finish do nothing.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.paint.action.DrawAction

internal class CanvasStepAdapter(
    private val action: (Canvas, StylePaint) -> Unit
) : DrawAction {
    override fun draw(canvas: Canvas, paint: StylePaint) {
        action(canvas, paint)
    }

    override fun release() {
    }

    override fun prepare(paint: StylePaint) {
    }

    override fun finish(paint: StylePaint) {
    }
}

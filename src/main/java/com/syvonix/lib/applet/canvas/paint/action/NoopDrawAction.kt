package com.syvonix.lib.applet.canvas.paint.action

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.draw.StylePaint

/**
 * Implements every DrawAction hook as an empty body, so subclasses override only what they need
 * and the rest do nothing.
 */
open class NoopDrawAction : DrawAction {

    override fun prepare(paint: StylePaint) {
    }

    override fun draw(canvas: Canvas, paint: StylePaint) {
    }

    override fun finish(paint: StylePaint) {
    }

    override fun release() {
    }

}

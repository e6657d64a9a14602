package com.syvonix.lib.applet.canvas.paint.action

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.draw.StylePaint

/**
 * Hooks around one draw; each receives the caller's StylePaint.
 */
interface DrawAction {
    fun prepare(paint: StylePaint)

    fun draw(canvas: Canvas, paint: StylePaint)

    fun finish(paint: StylePaint)

    fun release()
}

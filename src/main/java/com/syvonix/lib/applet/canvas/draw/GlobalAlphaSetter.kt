/*
 * Applies an integer global alpha to the style paint through its setAlphaValue method.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

internal object GlobalAlphaSetter : (Canvas, StylePaint, Int) -> Unit {
    override fun invoke(canvas: Canvas, paint: StylePaint, alpha: Int) {
        paint.setAlphaValue(alpha)
    }
}

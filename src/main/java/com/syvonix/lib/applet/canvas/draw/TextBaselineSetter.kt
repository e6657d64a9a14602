/*
 * Passes a text baseline name to the style paint through its setTextBaseline method.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

internal object TextBaselineSetter : (Canvas, StylePaint, String) -> Unit {
    override fun invoke(canvas: Canvas, paint: StylePaint, fontFamily: String) {
        paint.setTextBaseline(fontFamily)
    }
}

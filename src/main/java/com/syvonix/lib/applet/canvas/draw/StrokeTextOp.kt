/*
 * Draws text with the paint returned by applyStroke, at a y value shifted by adjustBaselineY. The
 * maxWidth field is not used.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

internal object StrokeTextOp : (Canvas, StylePaint, CanvasContext.TextData) -> Unit {
    override fun invoke(
        canvas: Canvas,
        paint: StylePaint,
        data: CanvasContext.TextData
    ) {
        canvas.drawText(data.text, data.x, paint.adjustBaselineY(data.y), paint.applyStroke())
    }
}

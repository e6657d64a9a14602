/*
 * Holds two canvas commands. The first hands a font family name to the StylePaint, and the second
 * draws text at a point using the paint's fill settings and adjusted baseline.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

internal object FontFamilySetter : (Canvas, StylePaint, String) -> Unit {

    override fun invoke(canvas: Canvas, paint: StylePaint, params: String) {
        paint.setFontFamily(params)
    }

}

internal object FillTextOp : (Canvas, StylePaint, CanvasContext.TextData) -> Unit {
    override fun invoke(canvas: Canvas, paint: StylePaint, data: CanvasContext.TextData) {
        canvas.drawText(data.text, data.x, paint.adjustBaselineY(data.y), paint.applyFill())
    }
}

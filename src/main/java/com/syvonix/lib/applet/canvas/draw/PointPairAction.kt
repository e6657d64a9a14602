/*
 * Unpacks a Pair of floats into separate first and second arguments for an action that takes two
 * floats.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

internal class PointPairAction(private val action: (Canvas, StylePaint, Float, Float) -> Unit) :
    (Canvas, StylePaint, Pair<Float, Float>) -> Unit {
    override fun invoke(canvas: Canvas, paint: StylePaint, params: Pair<Float, Float>) {
        action(canvas, paint, params.first, params.second)
    }
}

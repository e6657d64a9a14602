package com.syvonix.lib.applet.canvas.draw

import android.graphics.Matrix
import org.json.JSONArray

/**
 * sx is read from position 0 and sy from position 1. Every other transform component is zero.
 */
internal class MatrixFactory(private val args: JSONArray) : () -> CanvasContext.Transform {
    override fun invoke(): CanvasContext.Transform {
        val sx = args.optDouble(0).toFloat()
        val sy = args.optDouble(1).toFloat()

        return CanvasContext.Transform(sx, sy, 0F, 0F, 0F, 0F, Matrix())
    }
}

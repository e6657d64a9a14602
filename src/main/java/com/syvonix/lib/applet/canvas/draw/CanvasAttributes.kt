package com.syvonix.lib.applet.canvas.draw

/**
 * The names the line-join and text-align commands accept, and the shadow a setShadow command sets.
 */
internal object CanvasAttributes {

    fun getLineJoins() = CanvasContext.lineJoins

    fun getTextAligns() = CanvasContext.textAligns

    data class ShadowParams(
        val radius: Float,
        val dx: Float,
        val dy: Float,
        val shadowColor: Int
    )
}

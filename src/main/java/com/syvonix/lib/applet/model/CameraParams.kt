/*
 * Holds a camera component's settings as plain values, defaulting to the back camera, flash auto,
 * medium resolution and no scan-code mode.
 */
package com.syvonix.lib.applet.model

/** A page's camera component as insertCamera gives it. */
class CameraParams(
    val cameraId: String? = null,
    val webviewId: Int = 0,
    val position: Position = Position(),
    val isScanCodeMode: Boolean = false,
    val frameSize: String = "",
    val flash: String = "auto",
    val devicePosition: String = "back",
    val resolution: String = "medium"
) {
    /**
     * Typed as Number, so whole or fractional values both fit.
     */
    class Position(val width: Number? = null, val height: Number? = null, val left: Number? = null, val top: Number? = null)
}

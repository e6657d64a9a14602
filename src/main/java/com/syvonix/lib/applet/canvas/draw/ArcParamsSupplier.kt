/*
 * Reads an arc call's arguments from a JSON array (centre x and y, radius, start and end angles,
 * then an optional anticlockwise flag) and turns them into an ArcData. The ArcData holds the start
 * angle in degrees and a signed sweep rather than an end angle. The sweep is negative when the
 * anticlockwise flag is set and positive otherwise, unless the start and end angles match.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.draw.CanvasContext.ArcData
import org.json.JSONArray

internal class ArcParamsSupplier(private val array: JSONArray) : () -> ArcData {

    override fun invoke(): ArcData {
        // Missing or non-numeric entries become NaN, and that NaN is carried into ArcData.
        val x = array.optDouble(0).toFloat()
        val y = array.optDouble(1).toFloat()
        val radius = array.optDouble(2).toFloat()
        val startAngle = array.optDouble(3)
        val endAngle = array.optDouble(4)
        // When index 5 is missing or not a boolean, the arc runs clockwise.
        val anticlockwise = array.optBoolean(5, false)
        val startAngleDegrees = Math.toDegrees(startAngle % 360).toFloat()
        val endAngleDegrees = Math.toDegrees(endAngle % 360).toFloat()
        val sweepAngleDegrees = endAngleDegrees - startAngleDegrees
        // Sweep from start to end; whole turns stay a full turn in the chosen direction
        val sweepAngle = if (sweepAngleDegrees != 0f) {
            val sweepAngleDegreesMod = sweepAngleDegrees % 360f
            if (sweepAngleDegreesMod == 0f) {
                if (anticlockwise) -360f else 360f
            } else {
                // Example: a 90° span becomes 90 clockwise or -270 anticlockwise, and a -90° span
                // becomes 270 clockwise or -90 anticlockwise.
                if (anticlockwise) {
                    if (sweepAngleDegreesMod > 0f) sweepAngleDegreesMod - 360f else sweepAngleDegreesMod
                } else {
                    if (sweepAngleDegreesMod < 0f) sweepAngleDegreesMod + 360f else sweepAngleDegrees
                }
            }
        } else {
            // When the start and end angles are equal, the arc is empty whichever direction is
            // asked for.
            0f
        }
        return ArcData(x, y, radius, startAngleDegrees, sweepAngle)
    }
}

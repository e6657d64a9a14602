/*
 * Linear or radial gradient style. The shader is built lazily on the first fill or stroke and
 * reused after that. Positions hold the geometry, [x0,y0,x1,y1] for linear or [cx,cy,r] for
 * radial. Stops hold [offset,[r,g,b,a]] pairs. The same Shader instance goes to both fill and
 * stroke.
 */
package com.syvonix.lib.applet.canvas.style

import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.RadialGradient
import android.graphics.Shader
import com.syvonix.lib.applet.modules.ext.getIntAt
import com.syvonix.lib.applet.canvas.draw.CanvasContext
import com.syvonix.lib.applet.canvas.draw.StylePaint
import org.json.JSONArray

internal class GradientStyle(
    canvasContext: CanvasContext,
    type: String,
    positionJA: JSONArray,
    stopJA: JSONArray
): CanvasStyle(canvasContext, type) {

    /**
     * Set once by ensureGradient and never replaced, so later changes to the JSON arrays do not
     * affect drawing.
     */
    private lateinit var gradient: Shader
    private val positions: JSONArray = positionJA
    private val stops: JSONArray = stopJA

    /**
     * The context parameter is not read. After the first successful build, every later call
     * returns at once.
     */
    private fun ensureGradient(context: Context) {
        if (::gradient.isInitialized) {
            return
        }

        gradient = when (type) {
            "linear" -> {
                // Each stop is [offset,[r,g,b,a]]. For example, stops
                // [[0,[255,0,0,255]],[1,[0,0,255,255]]] with positions [0,0,100,0] give red at x=0
                // fading to blue at x=100. The platform gradient needs at least two stops, and
                // missing or non-numeric entries throw JSONException.
                val stop = stops.length()
                val positions = FloatArray(stop)
                val colors = IntArray(stop)
                for (i in 0 until stop) {
                    val stopJA = stops.getJSONArray(i)
                    positions[i] = stopJA.getDouble(0).toFloat()
                    val rgba = stopJA.getJSONArray(1)
                    colors[i] = Color.argb(
                        rgba.getIntAt(3),
                        rgba.getIntAt(0),
                        rgba.getIntAt(1),
                        rgba.getIntAt(2)
                    )
                }
                // this.positions is the field holding x0, y0, x1, y1 of the gradient line, while
                // the local positions shadowing it holds the stop offsets. CLAMP extends the end
                // colors past both end points.
                LinearGradient(
                    this.positions.getDouble(0).toFloat(),
                    this.positions.getDouble(1).toFloat(),
                    this.positions.getDouble(2).toFloat(),
                    this.positions.getDouble(3).toFloat(),
                    colors,
                    positions,
                    Shader.TileMode.CLAMP
                )
            }
            "radial" -> {
                // This loop parses stops the same way as the linear branch; the offsets run from
                // the center at 0 out to the radius at 1.
                val stop = stops.length()
                val positions = FloatArray(stop)
                val colors = IntArray(stop)
                for (i in 0 until stop) {
                    val stopJA = stops.getJSONArray(i)
                    positions[i] = stopJA.getDouble(0).toFloat()
                    val rgba = stopJA.getJSONArray(1)
                    colors[i] = Color.argb(
                        rgba.getIntAt(3),
                        rgba.getIntAt(0),
                        rgba.getIntAt(1),
                        rgba.getIntAt(2)
                    )
                }
                this.positions.length()
                // Geometry is center x, center y and radius, taken from the positions field; the
                // radius must be positive for the platform constructor.
                RadialGradient(
                    this.positions.getDouble(0).toFloat(),
                    this.positions.getDouble(1).toFloat(),
                    this.positions.getDouble(2).toFloat(),
                    colors,
                    positions,
                    Shader.TileMode.CLAMP
                )
            }
            else -> throw IllegalArgumentException(
                "Create GradientStyle($type, $positions, $stops) error, unknown type($type)."
            )
        }
    }

    override fun reset() {
        // Nothing to do.
    }

    /**
     * Builds the shader on first use, then installs it as the paint's fill shader.
     */
    override fun fill(context: Context, paint: StylePaint) {
        ensureGradient(context)
        paint.setFillShader(gradient)
    }

    /**
     * Installs the same cached shader as the stroke shader, so fill and stroke with this style
     * look the same.
     */
    override fun stroke(context: Context, paint: StylePaint) {
        ensureGradient(context)
        paint.setStrokeShader(gradient)
    }
}

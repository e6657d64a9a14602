/*
 * Extends Paint to keep separate fill and stroke settings (a color or a shader each), a shared
 * opacity, and font and text-baseline choices given as CSS-like strings. The setters only record
 * state; applyFill, applyStroke or applyFillAndStroke must be called before drawing to copy that
 * state into the real Paint fields. The font setters rebuild a cached Typeface at once, but it
 * only reaches the Paint through applyFill or applyStroke. reset and set keep the extra fields in
 * step with Paint's own state.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import com.syvonix.lib.applet.client.FinAppTrace
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class StylePaint : Paint() {

    /**
     * When non-null, applyFill draws with this shader, and the opacity is not combined with
     * fillColor's alpha.
     */
    private var fillShader: Shader? = null
    private var fillColor: Int = Color.BLACK

    private var strokeShader: Shader? = null
    private var strokeColor: Int = Color.BLACK

    /**
     * Paint-level opacity in 0..255, held apart from Paint's own alpha; setAlphaValue stores it
     * without clamping, and the apply methods merge it with the color alpha.
     */
    private var alpha: Int = 255

    private var fontStyle: String = FIN_FONT_STYLE_NORMAL

    private var fontWeight: String = FIN_FONT_WEIGHT_NORMAL

    private var fontFamily: String = FIN_FONT_FAMILY_SANS_SERIF

    /**
     * Cached result of createTypeface, pushed into the Paint only by applyFill and applyStroke.
     */
    private var typeface: Typeface = Typeface.DEFAULT

    private var textBaseline: String = FIN_TEXT_BASELINE_NORMAL

    init {
        isAntiAlias = true
        strokeWidth = 1.4F
    }

    override fun reset() {
        // super.reset restores plain Paint defaults, which drop anti-aliasing and the stroke width
        // set in init, so both are applied again here.
        super.reset()
        isAntiAlias = true
        strokeWidth = 1.4F
        fillShader = null
        fillColor = Color.BLACK
        alpha = 0xFF
        strokeShader = null
        strokeColor = Color.BLACK
        fontStyle = FIN_FONT_STYLE_NORMAL
        fontWeight = FIN_FONT_WEIGHT_NORMAL
        fontFamily = FIN_FONT_FAMILY_SANS_SERIF
        typeface = Typeface.DEFAULT
        textBaseline = FIN_TEXT_BASELINE_NORMAL
    }

    /**
     * Paint state is always copied; the extra fields are copied only from another StylePaint, and
     * a plain Paint source leaves them unchanged.
     */
    override fun set(paint: Paint?) {
        super.set(paint)
        if (paint is StylePaint) {
            fillShader = paint.fillShader
            fillColor = paint.fillColor
            strokeShader = paint.strokeShader
            strokeColor = paint.strokeColor
            alpha = paint.alpha
            fontStyle = paint.fontStyle
            fontWeight = paint.fontWeight
            fontFamily = paint.fontFamily
            typeface = paint.typeface
            textBaseline = paint.textBaseline
        }
    }

    fun setFillShader(style: Shader) {
        this.fillShader = style
    }

    /**
     * Setting a color drops any fill shader so applyFill falls back to the color; setFillShader
     * leaves fillColor as it is, and the shader wins while set.
     */
    fun setFillColor(color: Int) {
        fillShader = null
        fillColor = color
    }

    fun setAlphaValue(value: Int) {
        alpha = value
    }

    fun setStrokeShader(style: Shader) {
        this.strokeShader = style
    }

    fun setStrokeColor(color: Int) {
        strokeShader = null
        strokeColor = color
    }

    /**
     * Each font setter rebuilds the typeface from all three current font values, not only the
     * changed one.
     */
    fun setFontStyle(style: String) {
        fontStyle = style
        typeface = createTypeface()
    }

    fun setFontWeight(weight: String) {
        fontWeight = weight
        typeface = createTypeface()
    }

    fun setFontFamily(family: String) {
        fontFamily = family
        typeface = createTypeface()
    }

    fun setTextBaseline(baseline: String) {
        textBaseline = baseline
    }

    /**
     * Text is drawn with y on the alphabetic baseline and ascent is negative, so subtracting
     * ascent moves down. With ascent -20, descent 5 and y 100: top gives 120, middle 100 - (-15)/2
     * = 107.5, bottom 95. Unknown values and normal return y unchanged. fontMetrics reads the
     * Paint's current typeface and size, so call an apply method first.
     */
    fun adjustBaselineY(y: Float): Float {
        FinAppTrace.d(TAG, "getTextBaselineYOf(leading=${fontMetrics.leading}, top=${fontMetrics.top}, ascent=${fontMetrics.ascent}, descent=${fontMetrics.descent}, bottom=${fontMetrics.bottom}) ")
        return when (textBaseline) {
            FIN_TEXT_BASELINE_TOP -> y - fontMetrics.ascent
            FIN_TEXT_BASELINE_HANGING -> y - fontMetrics.ascent
            FIN_TEXT_BASELINE_MIDDLE -> y - (fontMetrics.ascent + fontMetrics.descent) / 2
            FIN_TEXT_BASELINE_ALPHABETIC -> y
            FIN_TEXT_BASELINE_IDEOGRAPHIC -> y - fontMetrics.descent
            FIN_TEXT_BASELINE_BOTTOM -> y - fontMetrics.descent
            else -> y
        }
    }

    /**
     * Clears the shader and sets only the raw opacity; color and typeface stay as the previous
     * apply call left them.
     */
    fun applyFillAndStroke(): StylePaint {
        style = Style.FILL_AND_STROKE
        shader = null
        setAlpha(this@StylePaint.alpha)
        return this@StylePaint
    }

    fun applyStroke(): StylePaint {
        style = Style.STROKE
        // Color is set before setAlpha because Paint.setAlpha overwrites the alpha byte of the
        // current color.
        color = strokeColor
        shader = strokeShader
        setTypeface(this@StylePaint.typeface)
        // A shader uses the opacity alone; a plain color uses colorAlpha * opacity / 255, so color
        // alpha 128 with opacity 128 gives 64.
        setAlpha(
            if (strokeShader != null) {
                this@StylePaint.alpha
            } else {
                scaleAlpha(strokeColor)
            }
        )
        return this@StylePaint
    }

    /**
     * 最终的透明度 = “颜色”的透明度 * “画笔”的透明度（[alpha]） / 255（将[alpha]的值从[0, 255]区间映射到[0, 1]区间）
     */
    private fun scaleAlpha(color: Int): Int = min(255, max(0, (Color.alpha(color) * (alpha / 255F)).roundToInt()))

    fun applyFill(): StylePaint {
        style = Style.FILL
        color = fillColor
        shader = fillShader
        setTypeface(this@StylePaint.typeface)
        setAlpha(
            if (fillShader != null) {
                this@StylePaint.alpha
            } else {
                scaleAlpha(fillColor)
            }
        )
        return this@StylePaint
    }

    /**
     * An unknown family falls back to sans-serif, any style other than italic counts as normal,
     * and only the exact string bold counts as bold.
     */
    private fun createTypeface(): Typeface {
        fun isBold(): Boolean {
            return fontWeight == FIN_FONT_WEIGHT_BOLD
        }

        val baseTypeface = when (fontFamily) {
            FIN_FONT_FAMILY_SERIF -> Typeface.SERIF
            FIN_FONT_FAMILY_SANS_SERIF -> Typeface.SANS_SERIF
            FIN_FONT_FAMILY_MONOSPACE -> Typeface.MONOSPACE
            else -> Typeface.SANS_SERIF
        }

        return when (fontStyle) {
            FIN_FONT_STYLE_ITALIC -> {
                Typeface.create(baseTypeface, if (isBold()) Typeface.BOLD_ITALIC else Typeface.ITALIC)
            }
            else -> {
                Typeface.create(baseTypeface, if (isBold()) Typeface.BOLD else Typeface.NORMAL)
            }
        }
    }

    companion object {
        private const val TAG = "MyPaint"

        private const val FIN_FONT_STYLE_NORMAL = "normal"
        private const val FIN_FONT_STYLE_ITALIC = "italic"

        private const val FIN_FONT_WEIGHT_NORMAL = "normal"
        private const val FIN_FONT_WEIGHT_BOLD = "bold"

        private const val FIN_FONT_FAMILY_SANS_SERIF = "sans-serif"
        private const val FIN_FONT_FAMILY_SERIF = "serif"
        private const val FIN_FONT_FAMILY_MONOSPACE = "monospace"

        private const val FIN_TEXT_BASELINE_NORMAL = "normal"
        private const val FIN_TEXT_BASELINE_TOP = "top"
        private const val FIN_TEXT_BASELINE_HANGING = "hanging"
        private const val FIN_TEXT_BASELINE_MIDDLE = "middle"
        private const val FIN_TEXT_BASELINE_ALPHABETIC = "alphabetic"
        private const val FIN_TEXT_BASELINE_IDEOGRAPHIC = "ideographic"
        private const val FIN_TEXT_BASELINE_BOTTOM = "bottom"
    }
}

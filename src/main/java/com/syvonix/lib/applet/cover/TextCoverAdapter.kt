/*
 * Renders a cover's label in a TextView styled from the label fields of the cover params. Each
 * parameter change sets the text, wrapping, ellipsis, size, letter spacing, alignment, colour and
 * weight. Line height is applied last, because its cap depends on the text's measured line count
 * at the cover's width. Line height is produced as extra spacing added above the font's own line
 * spacing, so lines never shrink below it.
 */
package com.syvonix.lib.applet.cover

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.display.SizeUtils
import com.syvonix.lib.applet.display.dp2pixels
import com.syvonix.lib.applet.display.getTextLineCount
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.utils.ColorUtil

class TextCoverAdapter(
        context: Context,
        iCover: Cover<TextCoverAdapter>,
        coverView: FrameLayout
) : BaseCover(context, iCover, coverView) {

    private val textView by lazy {
        TextView(context).apply {
            maxLines = 1
        }
    }

    override fun onAttach(contentView: FrameLayout) {
        contentView.addView(textView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * The label is read from iCover.coverParams, not from the argument, and a null label leaves
     * the earlier styling in place. Font padding is turned off so that line heights follow the
     * font metrics alone.
     */
    override fun onCoverParamsChanged(coverParams: CoverParams) {
        textView.includeFontPadding = false
        iCover.coverParams.label?.also { label ->
            textView.text = label?.content ?: ""
            if ("nowrap" == label?.whiteSpace) {
                textView.setSingleLine(true)
                textView.maxLines = 1
            } else {
                textView.setSingleLine(false)
                textView.maxLines = Int.MAX_VALUE
            }
            if ("ellipsis" == label?.lineBreak) {
                textView.ellipsize = TextUtils.TruncateAt.END
            } else {
                textView.ellipsize = null
            }
            // textSize is set in sp but read back in pixels. With fontSize 16 at scale 2 it reads
            // 32, so a letterSpacing of 4 becomes 4 / 32 = 0.125 em.
            textView.textSize = SizeUtils.orZero(label?.fontSize).toFloat()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && textView.textSize > 0) {
                val spacing = SizeUtils.orZero(label?.letterSpacing).toFloat() / textView.textSize
                textView.letterSpacing = spacing
            }
            val gravity = textAlignToGravity(label?.textAlign)
            textView.gravity = gravity
            (textView.layoutParams as FrameLayout.LayoutParams).gravity = gravity
            textView.setTextColor(ColorUtil.parseColor(label?.color))
            textView.typeface =
                    if ("bold" == label?.fontWeight) Typeface.DEFAULT_BOLD
                    else Typeface.DEFAULT
            applyLineSpacing(label?.lineHeight)
        }
    }

    private fun textAlignToGravity(textAlign: String?): Int {
        return when (textAlign) {
            "center" -> Gravity.CENTER
            "right" -> Gravity.END
            else -> Gravity.START
        }
    }

    private fun applyLineSpacing(lineSpacing: Double?) {
        // From Android 9 on, fallback fonts are kept from enlarging lines beyond the spacing
        // computed here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // Android 9
            textView.setFallbackLineSpacing(false)
        }
        val spacingExtra = textView.lineSpacingExtra
        val lineSpacingMultiplier = textView.lineSpacingMultiplier
        val paint = textView.paint
        val fontMetricsInt = paint.getFontMetricsInt(null)
        // The requested lineHeight in dp is converted to pixels and capped so that every measured
        // line fits the cover's height. When there is no cap, the request stands.
        var newlineHeight = SizeUtils.orZero(lineSpacing?.let { context.dp2pixels(it) }).toInt()
        val maxLineHeight = computeMaxLineHeight() ?: newlineHeight
        if (newlineHeight > maxLineHeight) {
            newlineHeight = maxLineHeight
        }
        FinAppTrace.d("CoverViewAdapter",
                "newlineHeight: $newlineHeight, maxLineHeight: $maxLineHeight " +
                        "spacingExtra: $spacingExtra, lineSpacingMultiplier: $lineSpacingMultiplier, fontHeight: $fontMetricsInt"
        )

        // For example, 20dp at density 2 is 40px. With a font spacing of 32 and a multiplier of 1
        // the add is 8, while any request of 32px or less adds nothing.
        val spacingAdd = newlineHeight - fontMetricsInt * lineSpacingMultiplier
        if (spacingAdd > 0) {
            FinAppTrace.d("CoverViewAdapter",
                    "setLineSpacing" +
                            " add: $spacingAdd, lineSpacingMultiplier: $lineSpacingMultiplier"
            )
            textView.setLineSpacing(spacingAdd, lineSpacingMultiplier)
        } else {
            textView.setLineSpacing(0f, lineSpacingMultiplier)
        }
    }

    /**
     * Gives the tallest line height that lets all measured lines fit. It returns null when the
     * position is missing, its size is under one pixel, no lines are measured, or the height left
     * after padding is negative.
     */
    private fun computeMaxLineHeight(): Int? {
        val position = iCover.coverParams.position ?: return null
        val contentWidth = context.dp2pixels(SizeUtils.orZero(position.width)).toInt()
        val contentHeight = context.dp2pixels(SizeUtils.orZero(position.height)).toInt()
        if (contentWidth < 1 || contentHeight < 1) {
            return null
        }
        val maxHeight = contentHeight - textView.paddingTop - textView.paddingBottom
        val lineCount = textView.getTextLineCount(contentWidth)
        FinAppTrace.d("CoverViewAdapter", "getMaxLineHeight lineCount: $lineCount")
        if (lineCount < 1) {
            return null
        }
        // For example, a cover 60dp high at density 2 is 120px. With no padding and 3 lines at
        // that width, the cap is 40px.
        val lineHeight = maxHeight / lineCount
        if (lineHeight < 0) {
            return null
        }
        return lineHeight
    }

}

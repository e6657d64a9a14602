// Stand-in for the wheel library's WheelView (repackaged name kept): a vertical wheel of items
// that the user drags; on release it settles on the nearest item and selects it.
package com.syvonix.lib.applet.externallib.wheel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import com.syvonix.lib.applet.externallib.wheel.c.a_2
import kotlin.math.abs
import kotlin.math.roundToInt

class WheelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var data: List<*> = emptyList<Any>()
    private var formatter: a_2<*>? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private var selectedColor = 0xFF000000.toInt()
    private var normalColor = 0xFF999999.toInt()
    private var dividerColor = 0xFFDDDDDD.toInt()
    private var downY = 0f
    private var offsetY = 0f

    /** Called with the new position whenever the selection changes. */
    var onItemSelectedListener: ((WheelView, Int) -> Unit)? = null

    /** Text size in sp. */
    var textSize = 16f
        set(value) { field = value; requestLayout() }
    var isCurved = false
        set(value) { field = value; invalidate() }
    var visibleItems = 5
        set(value) { field = value; requestLayout() }
    var showDivider = false
        set(value) { field = value; invalidate() }
    /** Divider height in dp. */
    var dividerHeight = 1f
        set(value) { field = value; invalidate() }
    /** Space between items in dp. */
    var lineSpacing = 8f
        set(value) { field = value; requestLayout() }

    var selectedPosition = 0
        private set

    val selectedItem: Any?
        get() = data.getOrNull(selectedPosition)

    fun getData(): List<*> = data

    /** Replaces the items; the selection goes back to the first one. */
    fun setData(list: List<*>) {
        data = list
        selectedPosition = 0
        invalidate()
        onItemSelectedListener?.invoke(this, 0)
    }

    fun setTextFormatter(textFormatter: a_2<*>) {
        formatter = textFormatter
        invalidate()
    }

    fun formatText(item: Any?): String = formatter?.a(item) ?: item?.toString() ?: ""

    fun setSelectedPosition(position: Int) {
        val target = position.coerceIn(0, (data.size - 1).coerceAtLeast(0))
        if (target == selectedPosition) return
        selectedPosition = target
        invalidate()
        onItemSelectedListener?.invoke(this, target)
    }

    fun setSelectedTextColorRes(res: Int) { selectedColor = context.getColor(res); invalidate() }

    fun setNormalTextColorRes(res: Int) { normalColor = context.getColor(res); invalidate() }

    fun setDividerColorRes(res: Int) { dividerColor = context.getColor(res); invalidate() }

    private fun px(unit: Int, value: Float) = TypedValue.applyDimension(unit, value, resources.displayMetrics)

    private fun itemHeight() = px(TypedValue.COMPLEX_UNIT_SP, textSize) + px(TypedValue.COMPLEX_UNIT_DIP, lineSpacing)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = (itemHeight() * visibleItems).roundToInt() + paddingTop + paddingBottom
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val itemHeight = itemHeight()
        val centerY = height / 2f
        val baseSize = px(TypedValue.COMPLEX_UNIT_SP, textSize)
        val half = visibleItems / 2 + 1
        for (i in -half..half) {
            val index = selectedPosition + i
            if (index !in data.indices) continue
            val y = centerY + i * itemHeight + offsetY
            // Curving here only shrinks the text size with distance from the middle, unlike the
            // library's curved wheel, which draws each item turned on a 3D arc.
            val distance = abs(y - centerY) / itemHeight
            // A curved wheel shrinks items away from the middle.
            paint.textSize = if (isCurved) baseSize * (1f - 0.1f * distance).coerceAtLeast(0.6f) else baseSize
            paint.color = if (distance < 0.5f) selectedColor else normalColor
            canvas.drawText(formatText(data[index]), width / 2f, y - (paint.ascent() + paint.descent()) / 2, paint)
        }
        if (showDivider) {
            paint.color = dividerColor
            paint.strokeWidth = px(TypedValue.COMPLEX_UNIT_DIP, dividerHeight)
            canvas.drawLine(0f, centerY - itemHeight / 2, width.toFloat(), centerY - itemHeight / 2, paint)
            canvas.drawLine(0f, centerY + itemHeight / 2, width.toFloat(), centerY + itemHeight / 2, paint)
        }
    }

    /**
     * A release only rounds the drag to the nearest item; nothing scrolls on after a fast swipe,
     * unlike the library's wheel, which flings.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = event.y
            MotionEvent.ACTION_MOVE -> {
                // Dragging past either end is held at the first or last item.
                val max = selectedPosition * itemHeight()
                val min = (selectedPosition - data.size + 1) * itemHeight()
                offsetY = (event.y - downY).coerceIn(min.coerceAtMost(0f), max)
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val steps = (offsetY / itemHeight()).roundToInt()
                offsetY = 0f
                setSelectedPosition(selectedPosition - steps)
                invalidate()
            }
        }
        return true
    }
}

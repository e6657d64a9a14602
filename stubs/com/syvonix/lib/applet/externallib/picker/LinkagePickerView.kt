// Stand-in for the picker library's LinkagePickerView (repackaged name kept): two or three wheels
// side by side, each one filled from the selection of the wheels before it.
package com.syvonix.lib.applet.externallib.picker

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.syvonix.lib.applet.externallib.picker.b.a_2
import com.syvonix.lib.applet.externallib.picker.b.c_2
import com.syvonix.lib.applet.externallib.wheel.WheelView
import com.syvonix.lib.applet.externallib.wheel.c.a_2 as TextFormatter

class LinkagePickerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    val linkage1WheelView = WheelView(context)
    val linkage2WheelView = WheelView(context)
    val linkage3WheelView = WheelView(context)
    private val wheels = listOf(linkage1WheelView, linkage2WheelView, linkage3WheelView)

    init {
        orientation = HORIZONTAL
        wheels.forEach { addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)) }
    }

    val linkage1SelectedItem: Any? get() = linkage1WheelView.selectedItem
    val linkage2SelectedItem: Any? get() = linkage2WheelView.selectedItem
    val linkage3SelectedItem: Any? get() = linkage3WheelView.selectedItem

    var textSize: Float
        get() = linkage1WheelView.textSize
        set(value) = wheels.forEach { it.textSize = value }
    var isCurved: Boolean
        get() = linkage1WheelView.isCurved
        set(value) = wheels.forEach { it.isCurved = value }
    var visibleItems: Int
        get() = linkage1WheelView.visibleItems
        set(value) = wheels.forEach { it.visibleItems = value }
    var showDivider: Boolean
        get() = linkage1WheelView.showDivider
        set(value) = wheels.forEach { it.showDivider = value }
    var dividerHeight: Float
        get() = linkage1WheelView.dividerHeight
        set(value) = wheels.forEach { it.dividerHeight = value }
    var lineSpacing: Float
        get() = linkage1WheelView.lineSpacing
        set(value) = wheels.forEach { it.lineSpacing = value }

    fun setTextFormatter(formatter: TextFormatter<*>) = wheels.forEach { it.setTextFormatter(formatter) }

    fun setSelectedTextColorRes(res: Int) = wheels.forEach { it.setSelectedTextColorRes(res) }

    fun setNormalTextColorRes(res: Int) = wheels.forEach { it.setNormalTextColorRes(res) }

    fun setDividerColorRes(res: Int) = wheels.forEach { it.setDividerColorRes(res) }

    /**
     * Fills the first wheel with [data]; a change of selection refills the wheels after it through
     * [listener]. A [c_2] listener links three wheels, any other two (the third is hidden).
     */
    fun setData(data: List<*>, listener: a_2) {
        val triple = listener as? c_2
        linkage3WheelView.visibility = if (triple != null) View.VISIBLE else View.GONE
        linkage1WheelView.onItemSelectedListener = { w1, _ -> linkage2WheelView.setData(listener.a(w1)) }
        linkage2WheelView.onItemSelectedListener =
            triple?.let { { w2: WheelView, _: Int -> linkage3WheelView.setData(it.a(linkage1WheelView, w2)) } }
        linkage1WheelView.setData(data)
    }

    fun setSelectedPosition(first: Int, second: Int, third: Int) {
        linkage1WheelView.setSelectedPosition(first)
        linkage2WheelView.setSelectedPosition(second)
        linkage3WheelView.setSelectedPosition(third)
    }

    /** Selects by item, or by the item's shown text when [compareFormatText] is set; no match keeps a wheel as it is. */
    fun setSelectedItem(first: Any?, second: Any?, compareFormatText: Boolean) =
        setSelectedItem(first, second, null, compareFormatText)

    fun setSelectedItem(first: Any?, second: Any?, third: Any?, compareFormatText: Boolean) {
        listOf(first, second, third).forEachIndexed { i, item ->
            val wheel = wheels[i]
            val index = wheel.getData().indexOfFirst {
                if (compareFormatText) wheel.formatText(it) == item?.toString() else it == item
            }
            if (item != null && index >= 0) wheel.setSelectedPosition(index)
        }
    }
}

/*
 * Fills each of the three wheels from one column of columns, with no linkage between them,
 * preselects from selectedItemPosition, and reports every user turn through columnChangeCallback.
 * updateLevelData lets the caller swap one column's items in place, and the updating flag keeps
 * that swap from being reported back. Confirm reads the position of each shown wheel.
 */
package com.syvonix.lib.applet.picker.dialog

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.externallib.picker.LinkagePickerView
import com.syvonix.lib.applet.modules.widget.picker.model.PickerItem
import com.syvonix.lib.applet.picker.text.PickerItemTextAdapter
import org.json.JSONArray

/**
 * Up to three independent columns. A column the user turns is reported through
 * [columnChangeCallback]; the page may answer with [updateLevelData]. Confirm hands back the
 * selected index of each column as a JSONArray.
 */
internal class MultiplePickerDialog(
    context: Context,
    private val columns: ArrayList<ArrayList<PickerItem>>,
    private val selectedItemPosition: Triple<Int, Int, Int>,
    private val title: String?,
    private val columnChangeCallback: ((column: Int, index: Int) -> Unit)?,
    private val cancelCallback: (() -> Unit)?,
    private val confirmCallback: ((Any) -> Unit)?
) : BasePickerDialog(context) {

    private val lpv: LinkagePickerView get() = requireViewById<LinkagePickerView>(R.id.lpv)
    /**
     * Rebuilt on every access in column order, so index i is column i.
     */
    private val wheels get() = listOf(lpv.linkage1WheelView, lpv.linkage2WheelView, lpv.linkage3WheelView)
    /**
     * True only while updateLevelData refills a wheel.
     */
    private var updating = false

    override fun getLayoutId(): Int {
        return R.layout.fin_applet_region_picker_dialog
    }

    override fun setupViews() {
        setOnCancelListener {
            cancelCallback?.invoke()
        }
        lpv.setTextFormatter(PickerItemTextAdapter())
        lpv.visibleItems = 7
        lpv.textSize = 18f
        lpv.isCurved = true
        lpv.setSelectedTextColorRes(R.color.fin_color_text_picker_auto)
        lpv.setNormalTextColorRes(R.color.fin_color_unselected_text_picker_auto)
        lpv.showDivider = true
        lpv.setDividerColorRes(R.color.fin_color_divider_picker_auto)
        lpv.dividerHeight = 0.5f
        lpv.lineSpacing = 17f
        val selected = selectedItemPosition.toList()
        // Columns past the third are never shown, and wheels past the last column are hidden; with
        // two columns, the third wheel is gone.
        wheels.forEachIndexed { column, wheel ->
            if (column < columns.size) {
                wheel.setData(columns[column])
                wheel.setSelectedPosition(selected[column])
                // Reports the column's number and the new index, for example (1, 4) when the
                // second wheel stops on its fifth item.
                wheel.onItemSelectedListener = { _, index -> if (!updating) columnChangeCallback?.invoke(column, index) }
            } else {
                wheel.visibility = View.GONE
            }
        }
        if (title.isNullOrEmpty()) {
            llTitle.visibility = View.GONE
        } else {
            tvTitle.text = title
            llTitle.visibility = View.VISIBLE
        }
        btnCancel.setOnClickListener {
            cancel()
        }
        btnConfirm.setOnClickListener {
            val result = JSONArray()
            // Only the shown wheels count: two columns at positions 1 and 0 give [1,0].
            wheels.take(columns.size).forEach { result.put(it.selectedPosition) }
            confirmCallback?.invoke(result)
            dismiss()
        }
    }

    /** Replaces the items of [column] and selects [current], without reporting a column change. */
    fun updateLevelData(column: Int, current: Int, data: ArrayList<PickerItem>) {
        // column must be below both 3 and columns.size. The list handed to the constructor is
        // changed in place.
        columns[column] = data
        // Any item-selected call made by the two wheel updates below, before this flag is reset,
        // is not passed on.
        updating = true
        wheels[column].setData(data)
        wheels[column].setSelectedPosition(current)
        updating = false
    }

}

/*
 * Fills a three-level linkage picker from levelModelList, with DateOptionsSource filling the month
 * and day wheels from the children of the selected year and month. It preselects by text, and on
 * confirm it passes the three texts, without their units, to confirmCallback.
 */
package com.syvonix.lib.applet.picker.dialog

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.externallib.picker.LinkagePickerView
import com.syvonix.lib.applet.modules.widget.picker.model.PickerItem
import com.syvonix.lib.applet.picker.linkage.DateOptionsSource
import com.syvonix.lib.applet.picker.text.PickerItemTextAdapter

/** The date picker: year, month and day wheels; "year" and "month" fields hide the wheels after them. */
internal class DateTimePickerDialog(
    context: Context,
    private val levelModelList: List<PickerItem>,
    private val selectedItem: Triple<String?, String?, String?>,
    private val fields: String?,
    private val title: String?,
    private val cancelCallback: (() -> Unit)?,
    private val confirmCallback: ((year: String, month: String, day: String) -> Unit)?
) : BasePickerDialog(context) {

    /**
     * Looked up on each access, so it is valid only once the layout is set.
     */
    private val lpv: LinkagePickerView get() = requireViewById<LinkagePickerView>(R.id.lpv)

    override fun getLayoutId(): Int {
        return R.layout.fin_applet_datetime_picker_dialog
    }

    override fun setupViews() {
        // The cancel button, back press and outside touch reach this listener; confirm closes with
        // dismiss and does not.
        setOnCancelListener {
            cancelCallback?.invoke()
        }
        lpv.setTextFormatter(PickerItemTextAdapter())
        // Must run before setSelectedItem at the end, which looks items up in the wheels this call
        // fills.
        lpv.setData(levelModelList, DateOptionsSource())
        lpv.visibleItems = 7
        lpv.textSize = 18f
        lpv.isCurved = true
        lpv.setSelectedTextColorRes(R.color.fin_color_text_picker_auto)
        lpv.setNormalTextColorRes(R.color.fin_color_unselected_text_picker_auto)
        lpv.showDivider = true
        lpv.setDividerColorRes(R.color.fin_color_divider_picker_auto)
        lpv.dividerHeight = 0.5f
        lpv.lineSpacing = 17f
        // Hidden wheels are still read on confirm, so the callback always gets three strings.
        if (fields == "year") lpv.linkage2WheelView.visibility = View.GONE
        if (fields == "year" || fields == "month") lpv.linkage3WheelView.visibility = View.GONE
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
            // Strip the localized units from the shown text; an empty wheel gives "01".
            val year = (lpv.linkage1SelectedItem as PickerItem?)?.text ?: "01"
            val month = (lpv.linkage2SelectedItem as PickerItem?)?.text ?: "01"
            val day = (lpv.linkage3SelectedItem as PickerItem?)?.text ?: "01"
            // For example, "2024" followed by the year unit gives "2024"; text without the unit
            // passes unchanged.
            confirmCallback?.invoke(
                year.replace(context.getString(R.string.fin_time_picker_year), ""),
                month.replace(context.getString(R.string.fin_time_picker_month), ""),
                day.replace(context.getString(R.string.fin_time_picker_day), "")
            )
            dismiss()
        }
        // Selects by item text, and any part of selectedItem may be null.
        lpv.setSelectedItem(selectedItem.first, selectedItem.second, selectedItem.third, true)
    }

}

/*
 * Shows an hour and minute picker built on the linked picker view, fed by TimeOptionsSource over
 * the given PickerItem list, and returns the choice as strings. The initial selection is made by
 * item text through setSelectedItem rather than by index. On confirm, the texts of the first two
 * wheels' selected items have the hour and minute unit strings removed, go to confirmCallback, and
 * the dialog is dismissed. Cancelling runs cancelCallback instead.
 */
package com.syvonix.lib.applet.picker.dialog

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.externallib.picker.LinkagePickerView
import com.syvonix.lib.applet.picker.linkage.TimeOptionsSource
import com.syvonix.lib.applet.modules.widget.picker.model.PickerItem
import com.syvonix.lib.applet.picker.text.PickerItemTextAdapter

internal class TimePickerDialog(
    context: Context,
    private val levelModelList: List<PickerItem>,
    private val selectedItem: Pair<String?, String?>,
    private val title: String?,
    private val cancelCallback: (() -> Unit)?,
    private val confirmCallback: ((hour: String, minute: String) -> Unit)?
) : BasePickerDialog(context) {

    private val lpv: LinkagePickerView get() = requireViewById<LinkagePickerView>(R.id.lpv)

    override fun getLayoutId(): Int {
        return R.layout.fin_applet_datetime_picker_dialog
    }

    override fun setupViews() {
        setOnCancelListener {
            cancelCallback?.invoke()
        }
        lpv.setTextFormatter(PickerItemTextAdapter())
        lpv.setData(levelModelList, TimeOptionsSource())
        lpv.visibleItems = 7
        lpv.textSize = 18f
        lpv.isCurved = true
        lpv.setSelectedTextColorRes(R.color.fin_color_text_picker_auto)
        lpv.setNormalTextColorRes(R.color.fin_color_unselected_text_picker_auto)
        lpv.showDivider = true
        lpv.setDividerColorRes(R.color.fin_color_divider_picker_auto)
        lpv.dividerHeight = 0.5f
        lpv.lineSpacing = 17f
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
            // The cast expects the wheel to hold PickerItem values. If nothing is selected, the
            // hour falls back to 00.
            val linkage1SelectedItem = lpv.linkage1SelectedItem as PickerItem?
            val hour = linkage1SelectedItem?.text ?: "00"
            // The minute wheel works the same way and also defaults to 00.
            val linkage2SelectedItem = lpv.linkage2SelectedItem as PickerItem?
            val minute = linkage2SelectedItem?.text ?: "00"
            // Strip the localized hour/minute unit from the displayed text
            confirmCallback?.invoke(
                hour.replace(context.getString(R.string.fin_time_picker_hour), ""),
                minute.replace(context.getString(R.string.fin_time_picker_minute), "")
            )
            dismiss()
        }
        // Either element of selectedItem may be null. The selection matches item text and is
        // applied only after setData.
        lpv.setSelectedItem(selectedItem.first, selectedItem.second, true)
    }

}

/*
 * Shows a single wheel of PickerItem entries in a dialog and returns the chosen index. The wheel
 * is loaded with the items, styled, then moved to selectedIndex. Confirming passes the wheel's
 * selected position to confirmCallback and dismisses, while cancelling through the button or the
 * dialog's own cancel path runs cancelCallback.
 */
package com.syvonix.lib.applet.picker.dialog

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.externallib.wheel.WheelView
import com.syvonix.lib.applet.modules.widget.picker.model.PickerItem
import com.syvonix.lib.applet.picker.text.PickerItemTextAdapter

internal class SinglePickerDialog(
    context: Context,
    private val levelModelList: List<PickerItem>,
    private val selectedIndex: Int,
    private val title: String?,
    private val cancelCallback: (() -> Unit)?,
    private val confirmCallback: ((Int) -> Unit)?
) : BasePickerDialog(context) {

    private val wv: WheelView get() = requireViewById<WheelView>(R.id.wv)

    override fun getLayoutId(): Int {
        return R.layout.fin_applet_normal_picker_dialog
    }

    override fun setupViews() {
        // Only cancel() reaches this listener, and the confirm path ends with dismiss(), which
        // skips it.
        setOnCancelListener {
            cancelCallback?.invoke()
        }
        wv.setTextFormatter(PickerItemTextAdapter())
        wv.setData(levelModelList)
        wv.textSize = 18f
        wv.isCurved = true
        wv.setSelectedTextColorRes(R.color.fin_color_text_picker_auto)
        wv.setNormalTextColorRes(R.color.fin_color_unselected_text_picker_auto)
        wv.visibleItems = 7
        wv.showDivider = true
        wv.setDividerColorRes(R.color.fin_color_divider_picker_auto)
        wv.dividerHeight = 0.5f
        wv.lineSpacing = 17f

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
            // The callback receives an index into levelModelList rather than the item itself.
            confirmCallback?.invoke(wv.selectedPosition)
            dismiss()
        }
        // The index is set last, after setData, so that it refers to the loaded list.
        wv.setSelectedPosition(selectedIndex)
    }

}

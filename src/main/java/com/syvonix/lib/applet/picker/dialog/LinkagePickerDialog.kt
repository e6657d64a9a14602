/*
 * Shows a three-level linked wheel picker in a dialog, seeded with the level models and a starting
 * position triple, and reports the choice back as three indexes. Cancelling runs cancelCallback,
 * while confirming reads each wheel's selected position, passes all three to confirmCallback and
 * dismisses. The layout from getLayoutId must contain a view with id lpv.
 */
package com.syvonix.lib.applet.picker.dialog

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.externallib.picker.LinkagePickerView
import com.syvonix.lib.applet.picker.linkage.RegionOptionsSource
import com.syvonix.lib.applet.modules.widget.picker.model.LinkageLevelModel
import com.syvonix.lib.applet.picker.text.AnyItemTextAdapter

internal class LinkagePickerDialog(
    context: Context,
    private val levelModelList: List<LinkageLevelModel>,
    private val selectedItemPosition: Triple<Int, Int, Int>,
    private val title: String?,
    private val cancelCallback: (() -> Unit)?,
    private val confirmCallback: ((Int, Int, Int) -> Unit)?
) : BasePickerDialog(context) {

    /**
     * The view is looked up again on every access through requireViewById, which throws if the
     * view is missing, so lpv can be used only once the layout is in place.
     */
    private val lpv: LinkagePickerView get() = requireViewById<LinkagePickerView>(R.id.lpv)

    override fun getLayoutId(): Int {
        return R.layout.fin_applet_region_picker_dialog
    }

    override fun setupViews() {
        // Dialog.cancel() triggers this listener but dismiss() does not, so the confirm path never
        // runs cancelCallback.
        setOnCancelListener {
            cancelCallback?.invoke()
        }
        lpv.setTextFormatter(AnyItemTextAdapter())
        lpv.setData(levelModelList, RegionOptionsSource())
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
            confirmCallback?.invoke(
                lpv.linkage1WheelView.selectedPosition,
                lpv.linkage2WheelView.selectedPosition,
                lpv.linkage3WheelView.selectedPosition
            )
            dismiss()
        }
        // The starting positions are applied last, after setData has loaded the levels they index
        // into.
        lpv.setSelectedPosition(selectedItemPosition.first, selectedItemPosition.second, selectedItemPosition.third)
    }

}

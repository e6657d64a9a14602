/*
 * Supplies the options for the later wheels of a date picker: the children of the PickerItem
 * selected on the year wheel give the months, and the selected month gives the days.
 */
package com.syvonix.lib.applet.picker.linkage

import com.syvonix.lib.applet.externallib.picker.b.c_2
import com.syvonix.lib.applet.externallib.wheel.WheelView
import com.syvonix.lib.applet.modules.widget.picker.model.PickerItem

class DateOptionsSource : c_2 {

    override fun a(linkage1Wv: WheelView): List<Any> {
        val linkageLevel1Model = linkage1Wv.selectedItem as PickerItem?
        return linkageLevel1Model?.children ?: emptyList()
    }

    /**
     * linkage1Wv is not read here. If nothing is selected on the second wheel, the result is an
     * empty list.
     */
    override fun a(linkage1Wv: WheelView, linkage2Wv: WheelView): List<Any> {
        val linkageLevel2Item = linkage2Wv.selectedItem as PickerItem?
        return linkageLevel2Item?.children ?: emptyList()
    }
}

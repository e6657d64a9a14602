/*
 * Supplies the options for the later wheels of a region picker from the LinkageLevelModel tree.
 * The selected top-level model gives the second wheel's items, and the selected PickerSubGroupItem
 * gives the third wheel's items.
 */
package com.syvonix.lib.applet.picker.linkage

import com.syvonix.lib.applet.externallib.picker.b.c_2
import com.syvonix.lib.applet.externallib.wheel.WheelView
import com.syvonix.lib.applet.modules.widget.picker.model.LinkageLevelModel

class RegionOptionsSource : c_2 {

    override fun a(linkage1Wv: WheelView): List<Any> {
        val linkageLevel1Model = linkage1Wv.selectedItem as LinkageLevelModel?
        return linkageLevel1Model?.children ?: emptyList()
    }

    override fun a(linkage1Wv: WheelView, linkage2Wv: WheelView): List<Any> {
        // A selected item of any other non-null type makes this cast throw ClassCastException.
        val linkageLevel2Model = linkage2Wv.selectedItem as LinkageLevelModel.PickerSubGroupItem?
        return linkageLevel2Model?.children ?: emptyList()
    }
}

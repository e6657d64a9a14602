/*
 * Returns the minute options as the children of the PickerItem selected on the hour wheel, or an
 * empty list when no hour is selected.
 */
package com.syvonix.lib.applet.picker.linkage

import com.syvonix.lib.applet.externallib.picker.b.a_2
import com.syvonix.lib.applet.externallib.wheel.WheelView
import com.syvonix.lib.applet.modules.widget.picker.model.PickerItem

class TimeOptionsSource : a_2 {

    override fun a(linkage1Wv: WheelView): List<Any> {
        val linkageLevel1Model = linkage1Wv.selectedItem as PickerItem?
        return linkageLevel1Model?.children ?: emptyList()
    }
}

/*
 * Shows a PickerItem's text label on a wheel, such as the year, month, day, hour or minute labels
 * the data providers build.
 */
package com.syvonix.lib.applet.picker.text

import com.syvonix.lib.applet.externallib.wheel.c.a_2
import com.syvonix.lib.applet.modules.widget.picker.model.PickerItem

class PickerItemTextAdapter : a_2<PickerItem>() {

    override fun b(item: PickerItem): Any {
        return item.text
    }
}

/*
 * Gives the display text for items from any of the three LinkageLevelModel levels, so one adapter
 * can serve every region wheel. Any other item type is shown as an empty string.
 */
package com.syvonix.lib.applet.picker.text

import com.syvonix.lib.applet.externallib.wheel.c.a_2
import com.syvonix.lib.applet.modules.widget.picker.model.LinkageLevelModel

class AnyItemTextAdapter : a_2<Any>() {

    override fun b(item: Any): Any {
        return when (item) {
            is LinkageLevelModel -> {
                item.text
            }
            is LinkageLevelModel.PickerSubGroupItem -> {
                item.text
            }
            is LinkageLevelModel.PickerSubGroupItem.PickerLeafItem -> {
                item.text
            }
            else -> {
                ""
            }
        }
    }
}

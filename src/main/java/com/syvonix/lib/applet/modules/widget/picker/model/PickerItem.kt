package com.syvonix.lib.applet.modules.widget.picker.model

/** One wheel entry; its children fill the next wheel when it is selected. */
class PickerItem(val text: String) {
    val children: MutableList<PickerItem> = ArrayList()
}

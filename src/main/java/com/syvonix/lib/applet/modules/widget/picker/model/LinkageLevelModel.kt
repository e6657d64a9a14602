package com.syvonix.lib.applet.modules.widget.picker.model

/** A province of the region data (assets/picker/fin_applet_region_json.txt), read by Gson. */
class LinkageLevelModel(val text: String, val children: ArrayList<PickerSubGroupItem>) {

    /** A city and its areas. */
    class PickerSubGroupItem(val text: String, val children: ArrayList<PickerLeafItem>) {

        class PickerLeafItem(val text: String)
    }
}

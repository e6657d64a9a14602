// Stand-in for the picker library's linkage data listeners (repackaged names kept): they give a
// linked wheel its items from the selection of the wheels before it.
package com.syvonix.lib.applet.externallib.picker.b

import com.syvonix.lib.applet.externallib.wheel.WheelView

/** Two linked wheels: the items of the second one. */
interface a_2 {
    fun a(linkage1Wv: WheelView): List<Any>
}

/** Three linked wheels: also the items of the third one. */
interface c_2 : a_2 {
    fun a(linkage1Wv: WheelView, linkage2Wv: WheelView): List<Any>
}

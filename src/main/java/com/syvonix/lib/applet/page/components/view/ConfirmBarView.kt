package com.syvonix.lib.applet.page.components.view

/** A bar shown above the keyboard: the text area's confirm bar, or an input's accessory. */
interface ConfirmBarView {

    fun showAtBottomMargin(bottomMargin: Int)

    fun hide()
}

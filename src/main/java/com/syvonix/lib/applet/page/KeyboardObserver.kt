package com.syvonix.lib.applet.page

/** Hears the keyboard: its height as it opens or closes, and the screen turning under it. */
interface KeyboardObserver {

    fun onLayoutChanged(lastOrientation: Int, orientation: Int) {
    }

    fun onHeightChanged(height: Int, orientation: Int, showing: Boolean)
}

/*
 * Stores a per-EditText hold-keyboard flag in a view tag and reads it back; a missing or
 * non-Boolean tag reads as false.
 */
package com.syvonix.lib.applet.page.components.input

import android.widget.EditText
import com.syvonix.lib.applet.R

fun EditText.setHoldKeyboard(hold: Boolean) {
    setTag(R.id.fin_applet_hold_keyboard, hold)
}

fun EditText.isHoldKeyboard(): Boolean {
    return (getTag(R.id.fin_applet_hold_keyboard) as? Boolean) == true
}

/*
 * Shows a short-duration Toast, from a string resource or from text, and returns the shown
 * instance so callers can cancel it.
 */
package com.syvonix.lib.applet.display

import android.content.Context
import android.widget.Toast

internal fun Context.toast(resId: Int): Toast {
    return Toast.makeText(this, resId, Toast.LENGTH_SHORT).apply {
        show()
    }
}

internal fun Context.toast(message: CharSequence): Toast {
    return Toast.makeText(this, message, Toast.LENGTH_SHORT).apply {
        show()
    }
}

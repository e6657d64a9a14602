// Stand-in for the bottom-sheet library's menu item (repackaged name kept): a plain MenuItem,
// handed on to appcompat's ActionMenuItem.
package com.syvonix.lib.applet.externallib.bottomsheet.menu

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.appcompat.view.menu.ActionMenuItem

class BottomSheetMenuItem(context: Context, id: Int, title: CharSequence, icon: Drawable?) :
    ActionMenuItem(context, 0, id, 0, 0, title) {
    init {
        setIcon(icon)
    }
}

// Stand-in for the bottom-sheet library's listener (repackaged name kept).
package com.syvonix.lib.applet.externallib.bottomsheet

import android.view.MenuItem

interface BottomSheetListener {
    fun onSheetShown(bottomSheet: BottomSheet, obj: Any?)

    fun onSheetItemSelected(bottomSheet: BottomSheet, menuItem: MenuItem, obj: Any?)

    /** [dismissEvent] is the selected item's id, or -1 when the sheet was cancelled. */
    fun onSheetDismissed(bottomSheet: BottomSheet, obj: Any?, dismissEvent: Int)
}

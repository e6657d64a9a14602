// Stand-in for the bottom-sheet library (repackaged name kept): a dialog at the bottom of the
// screen that lists the menu items; a tap on one reports it and closes the sheet.
package com.syvonix.lib.applet.externallib.bottomsheet

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

class BottomSheet private constructor(context: Context, style: Int, items: List<MenuItem>, listener: BottomSheetListener?) :
    Dialog(context, style) {

    private var dismissEvent = -1

    init {
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        items.forEach { item ->
            list.addView(TextView(context).apply {
                // Only the item's title is shown here; its icon is never drawn, unlike the
                // library's sheet, which lays out each item's icon beside its title.
                text = item.title
                gravity = Gravity.CENTER
                textSize = 16f
                minHeight = (48 * resources.displayMetrics.density).toInt()
                setOnClickListener {
                    dismissEvent = item.itemId
                    listener?.onSheetItemSelected(this@BottomSheet, item, null)
                    dismiss()
                }
            })
        }
        setContentView(list)
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setOnShowListener { listener?.onSheetShown(this, null) }
        setOnDismissListener { listener?.onSheetDismissed(this, null, dismissEvent) }
    }

    class Builder @JvmOverloads constructor(private val context: Context, private val style: Int = 0) {
        private var items: List<MenuItem> = emptyList()
        private var listener: BottomSheetListener? = null

        fun setMenuItems(menuItems: List<MenuItem>) = apply { items = menuItems }

        fun setListener(l: BottomSheetListener) = apply { listener = l }

        fun show(): BottomSheet = BottomSheet(context, style, items, listener).also { it.show() }
    }
}

/*
 * Sets the content view from the subclass's layout, pins the window to the bottom at full width,
 * then hands over to setupViews.
 */
package com.syvonix.lib.applet.picker.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syvonix.lib.applet.R

/** A picker shown at the bottom of the screen; every picker layout has the title bar below. */
internal abstract class BasePickerDialog(context: Context) : Dialog(context) {

    /**
     * Each access looks the view up again and throws if the layout lacks it, so these getters work
     * only after setContentView in onCreate.
     */
    protected val llTitle: View get() = requireViewById<View>(R.id.llTitle)
    protected val tvTitle: TextView get() = requireViewById<TextView>(R.id.tvTitle)
    protected val btnCancel: View get() = requireViewById<View>(R.id.btnCancel)
    protected val btnConfirm: View get() = requireViewById<View>(R.id.btnConfirm)

    abstract fun getLayoutId(): Int

    abstract fun setupViews()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Runs last, so that subclasses can find their views.
        setupViews()
    }
}

package com.syvonix.lib.applet.widget

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes

/** A dialog with a title, a message and up to two buttons; either button dismisses it. */
class ConfirmDialog(context: Context) : Dialog(context) {

    interface OnConfirmListener {
        fun onConfirm(text: String, checked: Boolean)
    }

    private val titleView = TextView(context)

    private val messageView = TextView(context)

    private val buttons = LinearLayout(context)

    init {
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(titleView)
            addView(messageView)
            addView(buttons)
        })
    }

    override fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    fun setMessage(message: String) {
        messageView.text = message
    }

    /** The dialog has no input or check box, so the listener gets empty text and false. */
    fun setPositiveButton(@StringRes text: Int, listener: OnConfirmListener?) {
        addButton(text) { listener?.onConfirm("", false) }
    }

    fun setNegativeButton(@StringRes text: Int, listener: (() -> Unit)?) {
        addButton(text) { listener?.invoke() }
    }

    private fun addButton(@StringRes text: Int, action: () -> Unit) {
        buttons.addView(Button(context).apply {
            setText(text)
            setOnClickListener {
                dismiss()
                action()
            }
        })
    }
}

/*
 * Places a text area confirm bar inside a given frame layout and shows or hides the two together
 * for the keyboard host interface. The bar is declared lazily from the layout's context, but the
 * init block reads it right away. So it is created during construction, wired to close the page's
 * text editor on confirm, and pinned to the layout's bottom with full width.
 */
package com.syvonix.lib.applet.page.components.input

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.PageCore

internal class ConfirmBarController(pageCore: PageCore, private val textAreaConfirmBarLayout: FrameLayout) :
    KeyboardHost {

    private val contextLazy = lazy { textAreaConfirmBarLayout.context }
    private val confirmBarLazy = lazy { TextAreaConfirmBar(context) }

    override fun hide() {
        textAreaConfirmBarLayout.visibility = View.GONE
        confirmBar.hide()
    }

    override fun setInputMode(showVal: Int) {
        textAreaConfirmBarLayout.visibility = View.VISIBLE
        confirmBar.showAtBottomMargin(showVal)
    }

    /**
     * While the container is visible the input mode is the bar's pixel height, otherwise 0.
     */
    override fun getInputMode(): Int {
        return if (textAreaConfirmBarLayout.visibility == View.VISIBLE) {
            confirmBar.height
        } else {
            0
        }
    }

    override fun getEditor(): TextAreaConfirmBar = confirmBar


    private val context: Context
        get() {
            return contextLazy.value
        }

    private val confirmBar: TextAreaConfirmBar
        get() {
            return confirmBarLazy.value
        }

    init {
        val callback = ConfirmBarCallback(pageCore)
        confirmBar.callback = callback
        textAreaConfirmBarLayout.addView(
            confirmBar,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.BOTTOM
            })


    }

}

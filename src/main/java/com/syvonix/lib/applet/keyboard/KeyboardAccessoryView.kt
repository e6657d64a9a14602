/*
 * Shows one keyboard accessory as a touch-consuming FrameLayout whose height comes from its
 * params' style, capped at 200dp, and whose position is a bottom margin inside its parent
 * FrameLayout. The params constructor stores the params and tags the view with their id. The style
 * is applied when the view is attached, so by then its layoutParams must already be FrameLayout
 * params.
 */
package com.syvonix.lib.applet.keyboard

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.display.dp2pixels
import com.syvonix.lib.applet.display.SizeUtils
import com.syvonix.lib.applet.model.KeyboardAccessoryParams
import com.syvonix.lib.applet.model.KeyboardAccessoryStyle
import com.syvonix.lib.applet.page.components.view.ConfirmBarView

class KeyboardAccessoryView constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), ConfirmBarView {

    /**
     * Must be set before attach, since onAttachedToWindow reads it. Only the params constructor
     * sets it at creation.
     */
    lateinit var params: KeyboardAccessoryParams

    constructor(context: Context, params: KeyboardAccessoryParams) : this(context) {
        this.params = params
        tag = params.id
    }

    override fun showAtBottomMargin(bottomMargin: Int) {
        visibility = View.VISIBLE
        val layoutParams = layoutParams as LayoutParams
        layoutParams.bottomMargin = bottomMargin
        requestLayout()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        applyStyle(params.style)
    }

    override fun hide() {
        visibility = View.GONE
    }

    fun updateParams(keyboardAccessoryParams: KeyboardAccessoryParams) {
        FinAppTrace.d(
            "KeyboardAccessory",
            "update\r\nkeyboardAccessoryParams : $keyboardAccessoryParams" +
                    "\r\nparams: $params"
        )
        // Equal params are skipped. New params are adopted only when their style is non-null and
        // differs, so changes to any other field are dropped.
        if (keyboardAccessoryParams == params) {
            return
        }
        val oldStyle = params.style
        val style = keyboardAccessoryParams.style
        if (style != null && style != oldStyle) {
            params = keyboardAccessoryParams
            applyStyle(style)
        }
    }

    private fun applyStyle(style: KeyboardAccessoryStyle?) {
        // The style height is treated as dp. For example, 250 becomes 200dp in pixels, and a null
        // style or null height gives 0.
        val lp = layoutParams as LayoutParams
        lp.width = LayoutParams.MATCH_PARENT
        // 高度最大为200dp
        lp.height = context.dp2pixels(
            if (SizeUtils.orZero(style?.height) > 200) 200F else SizeUtils.orZero(style?.height)
        )
        requestLayout()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Consumes every touch, so a touch that goes down on the accessory is not handled by the
        // dismiss layout behind it.
        return true
    }

    companion object
}

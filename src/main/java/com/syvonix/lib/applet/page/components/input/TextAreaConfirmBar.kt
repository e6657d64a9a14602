/*
 * Builds a bottom bar whose complete button first notifies its callback and then hides the soft
 * keyboard. showAtBottomMargin picks a dark or light background from the session UI config and the
 * current theme, then applies the given bottom margin. hide does nothing here, so hiding is done
 * by whoever owns the container.
 */
package com.syvonix.lib.applet.page.components.input

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.AppSessionHelper
import com.syvonix.lib.applet.page.components.view.ConfirmBarView
import com.syvonix.lib.applet.utils.KeyboardUtils
import com.syvonix.lib.applet.utils.currentTheme

internal class TextAreaConfirmBar(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), ConfirmBarView {

    var callback: ConfirmCallback? = null
    init {
        val view = LayoutInflater.from(context).inflate(R.layout.fin_applet_text_area_confirm_bar, this)
        val tvComplete = view.findViewById<TextView>(R.id.tvComplete)!!
        tvComplete.setOnClickListener {
            callback?.onConfirm()
            KeyboardUtils.hideSoftInput(context)
        }
    }

    override fun hide() {

    }

    override fun showAtBottomMargin(bottomMargin: Int) {
        val config = AppSessionHelper.finAppConfig
        val uiConfig = config.uiConfig
        val isDarkMode = TextUtils.equals(currentTheme(context), "dark")
        // The dark background is used only when a UI config exists, allows auto-adapting dark mode
        // and the theme is dark; otherwise, including a null config, it is light.
        if (uiConfig != null && uiConfig.isAutoAdaptDarkMode && isDarkMode) {
            findViewById<FrameLayout>(R.id.flRoot)?.setBackgroundResource(R.drawable.fin_applet_selector_text_area_confirm_bar_dark)
        } else {
            findViewById<FrameLayout>(R.id.flRoot)?.setBackgroundResource(R.drawable.fin_applet_selector_text_area_confirm_bar_light)
        }

        (layoutParams as FrameLayout.LayoutParams).bottomMargin = bottomMargin
        // The layout params cast above holds only while the bar sits in a FrameLayout with frame
        // layout params, as it does when added by its controller.
        requestLayout()
    }

    fun interface ConfirmCallback {
        fun onConfirm()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Clearing the callback on detach releases the reference to the page's handler; a tap
        // after that only hides the keyboard.
        this.callback = null
    }
}

/*
 * Full-size FrameLayout that holds a draggable "vConsole" button and, once created, a web view at
 * index 0 beneath it. Touches go to a ViewDragHelper whose ConsoleDragCallback reads this view's
 * margins and inset heights. updateLayout stores the tab bar and nav bar heights that bound
 * dragging. When animate is true, it then posts a pass that pulls the button back inside those
 * insets and shows it. updateBtnPosition puts the button back at bottom-end above the nav bar.
 */
package com.syvonix.lib.applet.page.view.console

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.customview.widget.ViewDragHelper
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.display.dp2pixels
import com.syvonix.lib.applet.page.view.webview.FinWebView
import kotlin.math.max

internal class ConsoleView(context: Context) : FrameLayout(context) {

    /**
     * The button starts invisible and is made visible only by the posted pass in updateLayout with
     * animate true.
     */
    val vConsoleBtn: TextView = TextView(context).apply {
        visibility = View.INVISIBLE
        setBackgroundResource(R.drawable.fin_applet_btn_console)
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
        setTextColor(Color.WHITE)
        text = "vConsole"
    }

    var vConsoleWebView: FinWebView? = null
    val bottomMargin = context.dp2pixels(15)
    val minMargin = context.dp2pixels(10.5f)
    var tabBarHeight = 0
        private set
    var navBarHeight = 0
        private set

    private val dragHelper: ViewDragHelper

    init {
        dragHelper = ViewDragHelper.create(this, ConsoleDragCallback(this))

        // The button is 106 by 48 dp at bottom-end, raised by bottomMargin.
        val params = LayoutParams(context.dp2pixels(106), context.dp2pixels(48))
        params.gravity = Gravity.END or Gravity.BOTTOM
        params.bottomMargin = bottomMargin
        addView(vConsoleBtn, params)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return dragHelper.shouldInterceptTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        dragHelper.processTouchEvent(event)
        // Each event is fed to the drag helper, but false is returned so this view does not
        // consume the touch itself.
        return false
    }

    fun createWebView(): FinWebView {
        return FinWebView(context).also {
            it.visibility = View.GONE
            it.setBackgroundColor(Color.TRANSPARENT)
            vConsoleWebView = it

            // Index 0 puts the web view under the button in drawing order.
            addView(it, 0, LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
            ))
        }
    }

    fun updateBtnPosition() {
        val lp = vConsoleBtn.layoutParams as LayoutParams
        lp.gravity = Gravity.END or Gravity.BOTTOM
        // Example: navBarHeight 150 and minMargin 30 give 120, which beats a bottomMargin of 45,
        // so the margin becomes 120.
        val offset = navBarHeight - minMargin
        lp.bottomMargin = max(offset, bottomMargin)
        vConsoleBtn.layoutParams = lp
    }

    fun updateLayout(tabBarHeight: Int, navBarHeight: Int, animate: Boolean) {
        this.tabBarHeight = tabBarHeight
        this.navBarHeight = navBarHeight
        if (animate) {
            post {
                val total = this.height
                // A height of zero means the view has not been laid out yet, so no limit can be
                // computed.
                if (total == 0) return@post

                // Pull the button back inside the area left free by the top and bottom insets.
                val lp = vConsoleBtn.layoutParams as LayoutParams
                // Example: total 2000, tab bar 200 and button 144 give 1656; adding minMargin 31
                // gives 1687, the largest bottom margin before the button passes the top inset.
                val tabHeight = total - tabBarHeight - vConsoleBtn.height
                val adjustedH = tabHeight + minMargin
                if (lp.bottomMargin > adjustedH) {
                    lp.bottomMargin = max(bottomMargin, adjustedH)
                    vConsoleBtn.layoutParams = lp
                }
                // This reads the laid-out bottom, which does not yet reflect any margin set just
                // above.
                val current = total - vConsoleBtn.bottom
                if (current > adjustedH - navBarHeight) {
                    val offset = this.navBarHeight - minMargin
                    lp.bottomMargin = max(offset, bottomMargin)
                    vConsoleBtn.layoutParams = lp
                }
                // The button is shown only while the console web view is not visible.
                if (vConsoleWebView?.visibility != View.VISIBLE) {
                    vConsoleBtn.visibility = View.VISIBLE
                }
            }
        }
    }

}

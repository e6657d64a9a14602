/*
 * Lets the console's floating button be dragged with a ViewDragHelper, keeping it inside limits
 * taken from the console view's size, minMargin, tab bar height, nav bar height and bottom margin.
 * After each move it writes the button's place back into its layout params as a left margin and a
 * bottom margin under bottom gravity, so the next layout pass keeps the spot where the drag left
 * it.
 */
package com.syvonix.lib.applet.page.view.console

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.customview.widget.ViewDragHelper
import kotlin.math.max
import kotlin.math.min

internal class ConsoleDragCallback(private val console: ConsoleView) : ViewDragHelper.Callback() {

    override fun tryCaptureView(child: View, pointerId: Int): Boolean {
        // Only the button can be captured, so touches on the web view underneath are never
        // dragged.
        return child == console.vConsoleBtn
    }

    // The button may overhang the left and right edges by minMargin.
    override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
        val rightMargin = console.minMargin
        val boundR = console.width - child.width + rightMargin
        val boundL = -console.minMargin
        return max(min(left, boundR), boundL)
    }

    // Keeps the button between the top inset and the bottom inset.
    override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
        val bottomMargin = console.bottomMargin
        val topMargin = -console.minMargin

        // The top limit is the top inset less minMargin, so the button may rise minMargin above
        // the tab bar.
        val adjustedT = console.tabBarHeight + topMargin
        val defaultB = console.height - child.height

        val navHeight = console.navBarHeight - console.minMargin
        // Example: height 800, button 48 gives defaultB 752; with navBarHeight 0, minMargin 10 and
        // bottomMargin 15, max(-10, 15) is 15, so adjustedB is 737.
        val adjustedB = defaultB - max(navHeight, bottomMargin)
        return max(min(top, adjustedB), adjustedT)
    }

    override fun getViewHorizontalDragRange(child: View): Int {
        // ViewDragHelper checks for a drag range above zero before it captures a clickable child,
        // so any positive value lets the clickable button be dragged.
        return 1
    }

    override fun getViewVerticalDragRange(child: View): Int {
        return 1
    }

    override fun onViewPositionChanged(child: View, left: Int, top: Int, dx: Int, dy: Int) {
        if (child == console.vConsoleBtn) {
            val lp = console.vConsoleBtn.layoutParams as FrameLayout.LayoutParams
            // ViewDragHelper moves the button by offsetting it, and the next layout would undo
            // that, so the position is stored as margins. The params are changed in place without
            // calling the setter, so they take effect on the next layout pass.
            lp.gravity = Gravity.BOTTOM

            val leftMargin = console.vConsoleBtn.left
            val bottomMargin = console.height - console.vConsoleBtn.bottom

            lp.leftMargin = leftMargin
            lp.bottomMargin = bottomMargin
        }
    }
}

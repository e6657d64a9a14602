/*
 * Measures the soft keyboard by placing transparent, full-height PopupWindows over an activity and
 * watching their visible display frame shrink when the keyboard opens. show() first displays
 * keyboardPopup. On its first layout, keyboardPopup records the full visible height for both
 * orientations, dismisses itself and shows observerPopup. From then on, layoutListener compares
 * each new frame bottom with that baseline. Results pass through dispatchHeight, which drops
 * repeats and forwards changes to every registered KeyboardObserver. dismiss() detaches the
 * listeners and both popups.
 */
package com.syvonix.lib.applet.page

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView

import com.syvonix.lib.applet.display.dp2pixels
import com.syvonix.lib.applet.display.getNavigationBarHeightInPixel
import com.syvonix.lib.applet.display.isTablet
import com.syvonix.lib.applet.display.SizeUtils

import java.util.LinkedList

class KeyboardHeightProvider(activity: Activity) {

    /**
     * Shown only between show() and its first layout, in order to take the baseline measurement.
     */
    private val keyboardPopup: PopupWindow
    /**
     * Stays shown while measuring, with zero width unless isHeightSupported returns true, so it
     * takes no visible area yet still gets relaid out on resize.
     */
    private val observerPopup: PopupWindow

    private var keyboardShowing: Boolean = false
    /**
     * These stay -1 until show() measures them, and layoutListener compares against them. Layout
     * changes before that measurement are not observed, because layoutListener is attached only
     * afterwards.
     */
    private var portraitHeight = -1
    private var landscapeHeight = -1
    /**
     * currentHeight, orientation and keyboardShowing hold the last dispatched state that
     * dispatchHeight compares against.
     */
    private var currentHeight = -1

    private var measureListener: View.OnLayoutChangeListener? = null

    private var orientation = Configuration.ORIENTATION_PORTRAIT

    private val observers = LinkedList<KeyboardObserver>()

    init {
        keyboardPopup = PopupWindow(activity)
        keyboardPopup.width = ViewGroup.LayoutParams.MATCH_PARENT
        keyboardPopup.height = ViewGroup.LayoutParams.MATCH_PARENT
        // isHeightSupported returns false, so a plain View is used. The outlined TextView appears
        // only when that function returns true.
        val keyboardMonitorContentView = if (isHeightSupported()) {
            TextView(activity).apply {
                val gradientDrawable = GradientDrawable()
                gradientDrawable.setStroke(
                    activity.dp2pixels(1),
                    Color.LTGRAY,
                    activity.dp2pixels(4).toFloat(),
                    activity.dp2pixels(4).toFloat()
                )
                background = gradientDrawable
            }
        } else {
            View(activity)
        }
        keyboardPopup.contentView = keyboardMonitorContentView
        // Resize mode lets this popup's visible frame shrink when the keyboard opens, and that
        // frame is what the listeners read.
        keyboardPopup.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        keyboardPopup.inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            keyboardPopup.elevation = 0f
        }
        keyboardPopup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        observerPopup = PopupWindow(activity)
        observerPopup.width = if (isHeightSupported()) {
            activity.dp2pixels(16)
        } else {
            0
        }
        observerPopup.height = ViewGroup.LayoutParams.MATCH_PARENT
        val observerMonitorContentView = if (isHeightSupported()) {
            TextView(activity).apply {
                val gradientDrawable = GradientDrawable()
                gradientDrawable.setStroke(
                    activity.dp2pixels(1),
                    Color.LTGRAY,
                    activity.dp2pixels(4).toFloat(),
                    activity.dp2pixels(4).toFloat()
                )
                background = gradientDrawable
                gravity = Gravity.CENTER
                text = "键盘高度检测器"
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
            }
        } else {
            View(activity)
        }
        observerPopup.contentView = observerMonitorContentView
        observerPopup.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        observerPopup.inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            observerPopup.elevation = 0f
        }
        observerPopup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    }

    /**
     * Initializers and init blocks run in declaration order. lastOrientation calls
     * getOrientation(), which reaches the activity through observerPopup, so this property must
     * stay below the first init block that assigns observerPopup.
     */
    private val layoutListener = object : View.OnLayoutChangeListener {
        private val visibleFrame = Rect()

        private var lastOrientation = getOrientation()

        override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            // 首次布局时忽略
            if (oldLeft == 0 && oldTop == 0 && oldRight == 0 && oldBottom == 0) {
                return
            }

            // Observers hear about a rotation before any height is dispatched for the new
            // orientation.
            if (getOrientation() != lastOrientation) {
                notifyObservers(lastOrientation, getOrientation())
                lastOrientation = getOrientation()
            }

            observerPopup.contentView.getWindowVisibleDisplayFrame(visibleFrame)

            // On tablets, the navigation bar height is added to the frame bottom before it is
            // compared with the baseline.
            if (activity.isTablet) {
                visibleFrame.bottom += activity.getNavigationBarHeightInPixel()
            }

            when (getOrientation()) {
                Configuration.ORIENTATION_PORTRAIT -> {
                    // With portraitHeight 2000, a frame bottom of 1200 gives diff -800. Since 800
                    // ≥ 2000/6 (333), 800 is dispatched as shown. A bottom of 1900 gives 100 <
                    // 333, so nothing is dispatched and the previous state stands.
                    val diff = visibleFrame.bottom - portraitHeight
                    val height = Math.abs(diff)
                    if (diff >= 0) {
                        // 可见区域高度未减少
                        dispatchHeight(0, getOrientation(), false)
                    } else {
                        if (height >= portraitHeight / 6) {
                            // 可见区域高度减少量已达到原高度的1/6
                            dispatchHeight(height, getOrientation(), true)
                        }
                    }
                }
                // Same rule, measured against the landscape baseline.
                Configuration.ORIENTATION_LANDSCAPE -> {
                    val diff = visibleFrame.bottom - landscapeHeight
                    val height = Math.abs(diff)
                    if (diff >= 0) {
                        dispatchHeight(0, getOrientation(), false)
                    } else {
                        if (height >= landscapeHeight / 6) {
                            dispatchHeight(height, getOrientation(), true)
                        }
                    }
                }
            }
        }

    }

    init {
        orientation = getOrientation()
    }

    /**
     * The popups were built with the activity, so their content view's context is that activity.
     */
    private val activity get() = observerPopup.contentView.context as Activity

    private fun getDecorView(): View {
        return activity.window.decorView
    }

    private fun getOrientation(): Int {
        return activity.resources.configuration.orientation
    }

    /**
     * This detaches both popups; keyboardPopup is normally already dismissed on its own after its
     * first layout.
     */
    fun dismiss() {
        // measureListener is still attached if dismiss() comes before keyboardPopup's first
        // layout, so it is removed here too.
        measureListener?.let { keyboardPopup.contentView.removeOnLayoutChangeListener(it) }
        measureListener = null
        keyboardPopup.dismiss()
        observerPopup.contentView.removeOnLayoutChangeListener(layoutListener)
        observerPopup.dismiss()
    }

    fun show() {
        // A one-shot listener that takes the baseline from keyboardPopup's first layout, when all
        // the old bounds are zero.
        val listener = object : View.OnLayoutChangeListener {
            private val visibleFrame = Rect()

            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // 首次布局时记录完整可见区域的尺寸
                if (oldLeft == 0 && oldTop == 0 && oldRight == 0 && oldBottom == 0) {
                    keyboardPopup.contentView.getWindowVisibleDisplayFrame(visibleFrame)

                    when (getOrientation()) {
                        Configuration.ORIENTATION_PORTRAIT -> {
                            // The frame's other edge stands in for the other orientation's height.
                            // For example, a portrait frame 1080 wide and 2000 tall gives
                            // portraitHeight 2000 and landscapeHeight 1080.
                            portraitHeight = visibleFrame.bottom
                            landscapeHeight = visibleFrame.right
                        }
                        Configuration.ORIENTATION_LANDSCAPE -> {
                            portraitHeight = visibleFrame.right
                            landscapeHeight = visibleFrame.bottom

                        }
                    }

                    // The measuring popup removes its own listener and dismisses itself, so the
                    // baseline is taken once per show().
                    keyboardPopup.contentView.removeOnLayoutChangeListener(this)
                    keyboardPopup.dismiss()

                    // The listener is attached before showing, so it sees observerPopup's first
                    // layout, which it ignores because the old bounds are all zero.
                    observerPopup.contentView.addOnLayoutChangeListener(layoutListener)
                    observerPopup.showAtLocation(getDecorView(), Gravity.NO_GRAVITY, 0, 0)
                }
            }

        }
        measureListener = listener
        keyboardPopup.contentView.addOnLayoutChangeListener(listener)

        keyboardPopup.showAtLocation(getDecorView(), Gravity.NO_GRAVITY, 0, 0)
    }

    private fun notifyObservers(lastOrientation: Int, orientation: Int) {
        observers.forEach {
            it.onLayoutChanged(lastOrientation, orientation)
        }
    }

    /**
     * Duplicates are ignored, so each observer is notified at most once per event.
     */
    fun addObserver(observer: KeyboardObserver) {
        if (observers.contains(observer)) {
            return
        }
        observers += observer
    }

    fun removeObserver(observer: KeyboardObserver) {
        if (!observers.contains(observer)) {
            return
        }
        observers -= observer
    }

    /**
     * Returns the last dispatched height, or -1 before any dispatch.
     */
    fun getCurrentHeight(): Int {
        return currentHeight
    }

    /**
     * Lets a caller push a height directly, under the same duplicate check as measured heights.
     */
    fun updateKeyboardHeight(height: Int, showing: Boolean) {
        dispatchHeight(height, getOrientation(), showing)
    }

    private fun dispatchHeight(height: Int, orientation: Int, showing: Boolean) {
        // A dispatch is skipped only when height, orientation and showing all equal the last
        // dispatched values. The first (0, portrait, false) still goes through, because
        // currentHeight starts at -1.
        if (height == currentHeight && orientation == this.orientation && showing == keyboardShowing) {
            return
        }

        currentHeight = height
        this.orientation = orientation
        keyboardShowing = showing

        observers.forEach {
            it.onHeightChanged(height, orientation, showing)
        }
    }

    // 为 true 时显示可见的检测视图，便于调试
    private fun isHeightSupported(): Boolean {
        return false
    }

}

/*
 * Fits the home activity's root layout into a centered box that suits the current page's
 * orientation setting, instead of locking the screen. The orientation string can come from the app
 * config, an entered page, a page change or a navigation. Each path goes through setOrientation,
 * which allows free user rotation and then recomputes the layout. After a device rotation, the
 * layout is recomputed once, on the next global layout pass. On portrait devices the box uses the
 * nearest ratio from a small fixed table, picked once and then cached.
 */
package com.syvonix.lib.applet.adaptive.aspectratio

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.ViewGroup
import android.view.ViewTreeObserver

import com.syvonix.lib.applet.adaptive.MainAdaptive
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.display.getNavigationBarHeightInPixel
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.PageInfo
import android.util.Size

import kotlin.math.abs

class AspectRatioHomeController(activity: FinAppHomeActivity) : MainAdaptive(activity) {

    /**
     * Holds "landscape", "auto" or anything else, including empty. applyLayout treats every other
     * value the same way.
     */
    private var pageOrientation = ""

    /**
     * Holds the result of the first findClosestRatio call. It is reused for the rest of the
     * controller's life.
     */
    private var cachedRatio: Size? = null

    /**
     * Compares the decor view's short-side/long-side ratio with each table key and keeps the value
     * of the nearest key. For example, 1080x2340 gives 0.4615. That is 0.038 from 1/2 and at least
     * 0.1 from the others, so the result is Size(1, 2). On ties, strict < keeps the earlier entry.
     */
    private fun findClosestRatio(): Size {
        if (cachedRatio == null) {
            val mainRatio = if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                decorView.height.toFloat() / decorView.width
            } else {
                decorView.width.toFloat() / decorView.height
            }
            var minDiff = Float.MAX_VALUE
            var closestKey: Size? = null

            for ((key, value) in ASPECT_RATIOS) {
                val diff = abs(mainRatio - key)
                if (diff < minDiff) {
                    minDiff = diff
                    closestKey = value
                }
            }

            cachedRatio = closestKey
        }

        return cachedRatio!!
    }

    // Scales the root layout to the requested page orientation and centers it in the decor view.
    private fun applyLayout() {
        if (isFloatWindowMode) return

        val decorViewSize = Size(decorView.width, decorView.height)
        // Vertical fitting and centering use only the space above the navigation bar.
        val decorViewHeight = decorViewSize.height - activity.getNavigationBarHeightInPixel()

        val currentRatioWidth: Int
        val currentRatioHeight: Int
        val deviceRatio: Float
        val appRatio: Float

        // A landscape page on a portrait device swaps the ratio so the box is wide and scaled to
        // the full width. For example, 1080 wide with Size(1, 2) gives zoom 540 and a 1080x540
        // box.
        if (pageOrientation == "landscape") {
            if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                val ratio = findClosestRatio()

                currentRatioWidth = ratio.height
                currentRatioHeight = ratio.width

                deviceRatio = decorViewSize.width.toFloat()
                appRatio = ratio.height.toFloat()
            } else {
                // On a device already in landscape, zoom is 1, so the box fills the decor view.
                // Only its height is then trimmed to the space above the navigation bar.
                currentRatioWidth = decorViewSize.width
                currentRatioHeight = decorViewSize.height

                deviceRatio = decorViewSize.width.toFloat()
                appRatio = decorViewSize.width.toFloat()
            }
        } else if (pageOrientation == "auto" && orientation != Configuration.ORIENTATION_LANDSCAPE) {
            val ratio = findClosestRatio()

            currentRatioWidth = ratio.width
            currentRatioHeight = ratio.height

            deviceRatio = decorViewSize.height.toFloat()
            appRatio = ratio.height.toFloat()
        } else if (pageOrientation == "auto") {
            currentRatioWidth = decorViewSize.width
            currentRatioHeight = decorViewSize.height

            deviceRatio = decorViewSize.width.toFloat()
            appRatio = decorViewSize.width.toFloat()
        } else {
            // This branch covers portrait and unknown orientations. On a landscape device the
            // decor sides are swapped to draw a portrait column. For example, on 2340x1080, zoom
            // is 1080/2340, which gives a 498x1080 box centered horizontally.
            if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                val ratio = findClosestRatio()

                currentRatioWidth = ratio.width
                currentRatioHeight = ratio.height
            } else {
                currentRatioWidth = decorViewSize.height
                currentRatioHeight = decorViewSize.width
            }

            deviceRatio = decorViewSize.height.toFloat()
            appRatio = currentRatioHeight.toFloat()
        }

        // The caps keep the box inside the decor width and inside the height above the navigation
        // bar.
        val zoomRatio = deviceRatio / appRatio
        val newWidth = (currentRatioWidth * zoomRatio).toInt().coerceAtMost(decorViewSize.width)
        val newHeight = (currentRatioHeight * zoomRatio).toInt().coerceAtMost(decorViewHeight)

        // The cast requires rootLayout's parent to supply margin layout params. The margins split
        // the leftover space evenly on both sides to center the box.
        with(rootLayout.layoutParams as ViewGroup.MarginLayoutParams) {
            width = newWidth
            height = newHeight
            leftMargin = (decorViewSize.width - newWidth) / 2
            topMargin = (decorViewHeight - newHeight) / 2
        }

        // Without this request, the changed params would not be applied until some later layout
        // pass.
        rootLayout.requestLayout()
    }

    override fun onStarted() {
        super.onStarted()

        hookFragment.addConfigListener(this)
    }

    override fun onAppConfigReady(appConfig: AppConfig) {
        super.onAppConfigReady(appConfig)

        // The app-wide window orientation sets the mode before any page supplies its own.
        setOrientation(appConfig.windowOrientation)
    }

    override fun onPageEntered(page: PageInfo) {
        super.onPageEntered(page)

        setOrientation(page.pageOrientation)

        // The observer added here is removed again in onPageChanged.
        if (page.isObservable()) {
            page.addObserver(this)
        }
    }

    override fun onPageChanged(page: PageInfo, topPage: PageInfo) {
        super.onPageChanged(page, topPage)

        // Stops observing the page being left, then adopts the top page's orientation.
        page.removeObserver(this)

        setOrientation(topPage.pageOrientation)
    }

    override fun onPageNavigated(page: PageInfo, toUrl: String, fromUrl: String) {
        setOrientation(page.pageOrientation)
    }

    override fun onOrientationChanged(before: Int, after: Int) {
        // Waits for the next global layout so applyLayout reads the rotated decor size. The
        // listener then removes itself, so it runs once per change.
        decorView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                applyLayout()
                decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    private fun setOrientation(orientation: String?) {
        // A null value becomes empty, which takes the final branch of applyLayout.
        pageOrientation = orientation ?: ""

        // Rotation stays under user control, and the page fits by resizing the root layout.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER

        applyLayout()
    }

    companion object {

        /**
         * Keys are portrait width/height ratios. Both 9/16 and 3/4 map to Size(9, 16).
         */
        private val ASPECT_RATIOS = mapOf(
            9f / 16f to Size(9, 16),
            3f / 4f to Size(9, 16),
            2f / 3f to Size(2, 3),
            1f / 2f to Size(1, 2)
        )
    }
}

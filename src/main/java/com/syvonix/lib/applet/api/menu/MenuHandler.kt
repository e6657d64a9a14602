/*
 * Measures the menu button container and reports its rect in dp for the current layout and for the
 * rotated one. getMenuButtonRect calls both helpers on the same view with the activity's current
 * orientation and nests the results under "horizontal" and "vertical". Each helper reads the
 * view's size and screen position, maps the left edge into the other frame when needed, and
 * divides by density. The view must already be laid out, since its size and location are read
 * directly.
 */
package com.syvonix.lib.applet.api.menu

import android.app.Activity
import android.content.res.Configuration
import android.util.DisplayMetrics
import android.view.View
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.display.screenOrientation
import com.syvonix.lib.applet.display.windowHeight
import com.syvonix.lib.applet.display.windowWidth
import org.json.JSONObject

class MenuHandler(
    private val activity: Activity
) {
    private val resources by lazy { activity.resources }

    /**
     * Recurses up the parent chain and returns the first CapsuleView ancestor; the starting view
     * needs one above it.
     */
    private fun findCapsuleView(parentView: View): View {
        val parent = parentView.parent
        return if (parent is CapsuleView) {
            parent
        } else {
            findCapsuleView(parent as View)
        }
    }

    fun getMenuButtonRect(buttonContainer: View): JSONObject {
        val orientation = activity.screenOrientation
        val displayMetrics = resources.displayMetrics
        val jsonObject = JSONObject()
        // If a put throws, the error is only printed and the partly filled object is returned.
        try {
            jsonObject.put(
                "horizontal",
                getLandscapeRect(
                    buttonContainer,
                    orientation,
                    displayMetrics
                )
            )
                .put("vertical", getPortraitRect(buttonContainer, orientation, displayMetrics))
            FinAppTrace.d(TAG, "getMenuButtonBoundingClientRect : $jsonObject")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return jsonObject
    }

    private fun getPortraitRect(
        buttonContainerView: View,
        screenOrientation: Int,
        displayMetrics: DisplayMetrics
    ): JSONObject {
        val density = displayMetrics.density
        val offsetWidth = buttonContainerView.width
        val offsetHeight = buttonContainerView.height
        // Width and height are truncated to whole dp, so 264px at density 2.75 gives 96dp.
        val width = (offsetWidth / density).toInt()
        val height = (offsetHeight / density).toInt()
        val tmpMarginArray = IntArray(2)
        buttonContainerView.getLocationOnScreen(tmpMarginArray)
        // Index 0 is the screen x of the container's left edge.
        val marginRight = tmpMarginArray[0]

        val jsonObject = JSONObject()
        // Example: a 2000x1000px window with x 1800 and width 150 leaves a 50px gap on the right.
        // That gives left = 1000 - 50 - 150 = 800px, which is 320dp at density 2.5.
        val left = if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Keep the same distance to the right edge in the rotated frame
            val marginLeft = activity.windowWidth
            (activity.windowHeight - (marginLeft - (marginRight + offsetWidth)) - offsetWidth).toFloat()
        } else {
            marginRight.toFloat()
        }
        val dpLeft = (left / density).toInt()
        // The buttons' top on the screen: the capsule's layout is already padded below the status bar.
        val top = tmpMarginArray[1]
        val dpTop = (top / density).toInt()
        // Right and bottom are the truncated dp left and top plus the dp size, not conversions of
        // pixel edges.
        val dpRight = dpLeft + width
        val dpBottom = dpTop + height
        try {
            jsonObject.put("width", width)
                .put("height", height)
                .put("left", dpLeft)
                .put("top", dpTop)
                .put("right", dpRight)
                .put("bottom", dpBottom)
            FinAppTrace.d(TAG, "getPortrait : $jsonObject")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return jsonObject
    }

    private fun getLandscapeRect(
        buttonContainerView: View,
        screenOrientation: Int,
        displayMetrics: DisplayMetrics
    ): JSONObject {
        val density = displayMetrics.density
        val offsetWidth = buttonContainerView.width
        val offsetHeight = buttonContainerView.height
        val width = (offsetWidth / density).toInt()
        val height = (offsetHeight / density).toInt()
        val tmpMarginArray = IntArray(2)
        buttonContainerView.getLocationOnScreen(tmpMarginArray)
        val marginLeft = tmpMarginArray[0]

        // The top here is the capsule's top within its parent, not a screen y as in the portrait
        // rect.
        val capsuleTopDirect = findCapsuleView(buttonContainerView).top
        val jsonObject = JSONObject()

        // This mirrors the portrait helper. In landscape the screen x is used as is, and in
        // portrait the right-gap formula maps it into a frame as wide as the window height.
        val left = if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            marginLeft.toFloat()
        } else {
            val bottomMarginRight = activity.windowWidth
            (activity.windowHeight - (bottomMarginRight - (marginLeft + offsetWidth)) - offsetWidth).toFloat()
        }
        val dpLeft = (left / density).toInt()
        val top = capsuleTopDirect
        val dpTop = (top / density).toInt()
        val dpRight = dpLeft + width
        val dpBottom = dpTop + height
        try {
            jsonObject.put("width", width)
                .put("height", height)
                .put("left", dpLeft)
                .put("top", dpTop)
                .put("right", dpRight)
                .put("bottom", dpBottom)
            FinAppTrace.d(TAG, "getLandscape : $jsonObject")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return jsonObject
    }

    companion object {
        private const val TAG = "MenuHandler"
    }
}

/*
 * Draws into a private ARGB bitmap rather than a view: the constructor binds the canvas to that
 * bitmap, and its OffscreenCanvasContext renders onto it. OffscreenCanvasDisplay can overlay the
 * bitmap in a tagged ImageView on the activity's decor view, but attachDisplay and updateDisplay
 * return early while isEnabled is false. The hosting context is held weakly and must be an
 * Activity. getBitmap hands out pixels through Bitmap.createBitmap, and destroy runs clear, then a
 * draw pass, then a preview refresh.
 */
package com.syvonix.lib.applet.canvas.offscreen

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import com.syvonix.lib.applet.display.dp2pixels
import com.syvonix.lib.applet.canvas.CanvasHost
import com.syvonix.lib.applet.canvas.draw.clear
import java.lang.ref.WeakReference

internal class OffScreenCanvas(
    private val canvasId: String,
    context: Context,
    width: Int,
    height: Int
) : Canvas(), CanvasHost {

    companion object OffscreenCanvasCompanion

    object OffscreenCanvasDisplay {

        /**
         * Marks the preview view and finds it again, so attachDisplay adds at most one preview per
         * window.
         */
        private const val TAG = "FIN_OFFSCREEN_CANVAS_DISPLAY_TAG"

        // The on-screen preview of the off-screen bitmap is always disabled.
        private fun isEnabled(): Boolean {
            return false
        }

        fun setEnabled(enabled: Boolean) {}

        /**
         * Returns null when no preview has been attached to this window.
         */
        private fun findDisplayView(activity: Activity): ImageView? {
            return activity.window.decorView.findViewWithTag(TAG)
        }

        private fun hasDisplayView(activity: Activity): Boolean {
            return findDisplayView(activity) != null
        }

        fun attachDisplay(activity: Activity) {
            if (!isEnabled()) return
            if (hasDisplayView(activity)) {
                return
            }
            val imageView = ImageView(activity)
            imageView.tag = TAG
            // Gives the preview a dashed light-gray border: a 1 dp stroke with 4 dp dashes and 2
            // dp gaps.
            val bg = GradientDrawable()
            bg.setStroke(
                imageView.context.dp2pixels(1),
                Color.LTGRAY,
                imageView.context.dp2pixels(4).toFloat(),
                imageView.context.dp2pixels(2).toFloat()
            )
            imageView.background = bg
            (activity.window.decorView as FrameLayout).addView(
                imageView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            )
        }

        /**
         * Does nothing unless a preview view already exists, so attachDisplay must have run for
         * this activity first.
         */
        fun updateDisplay(context: OffscreenCanvasContext) {
            if (!isEnabled()) return
            // The context's context must be an Activity, or this cast throws ClassCastException.
            val activity = context.context as Activity
            if (!hasDisplayView(activity)) return
            findDisplayView(activity)?.setImageBitmap((context.getCanvasView() as OffScreenCanvas).drawingBitmap)
        }
    }

    /**
     * Holding the context weakly keeps the canvas from keeping it alive; getContext throws
     * IllegalStateException once it has been collected.
     */
    private val contextRef = WeakReference(context)

    /**
     * Built before drawingBitmap exists and before setBitmap runs in init, so anything
     * CanvasContext's constructor does with this canvas happens without a bound bitmap.
     */
    override val canvasContext = OffscreenCanvasContext(this)

    /**
     * Width and height must be positive, or Bitmap.createBitmap throws IllegalArgumentException.
     */
    private val drawingBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    init {
        setBitmap(drawingBitmap)
        OffscreenCanvasDisplay.setEnabled(false)
        // The constructor context must be an Activity; any other Context fails this cast even
        // though attachDisplay then returns at once.
        OffscreenCanvasDisplay.attachDisplay(context as Activity)
    }

    override fun getCanvasId(): String = canvasId

    override fun getContext(): Context = contextRef.get() ?: throw IllegalStateException("Do not use a destroyed Canvas")

    /**
     * The platform returns an immutable bitmap here, so callers can read the pixels but cannot
     * draw into the canvas through it.
     */
    override fun getBitmap(): Bitmap {
        return Bitmap.createBitmap(drawingBitmap)
    }

    /**
     * The order matters: clear first, then let the context draw onto this canvas, then push the
     * result to the preview.
     */
    override fun destroy() {
        clear()
        canvasContext.draw(this)
        OffscreenCanvasDisplay.updateDisplay(canvasContext)
    }
}

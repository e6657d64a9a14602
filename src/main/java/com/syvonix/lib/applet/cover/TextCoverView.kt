/*
 * A frame layout that is both a text cover and its own content view. It hands styling and layout
 * to a TextCoverAdapter and turns touches into taps. When a callback is set, it consumes every
 * touch and reports a tap on release only if the finger stayed within 10px of where it went down.
 */
package com.syvonix.lib.applet.cover

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import kotlin.math.abs

internal class TextCoverView constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        override val callback: Cover.CoverCallback? = null
) : FrameLayout(context, attrs, defStyleAttr), Cover<TextCoverAdapter> {

    override lateinit var coverParams: CoverParams
    override var parentCover: Cover<out BaseCover>? = null
    override val contentView: FrameLayout = this
    /**
     * Built during property initialisation with this view as both the cover and its content view,
     * so it exists before the secondary constructor attaches it.
     */
    override val coverAdapter: TextCoverAdapter = TextCoverAdapter(context, this, this)

    private var pressed = false
    private var lastEvent: MotionEvent? = null

    constructor(
            context: Context,
            parent: FrameLayout,
            coverParams: CoverParams,
            callback: Cover.CoverCallback?
    ) : this(context, null, 0, callback) {
        // Only a parent that is itself a Cover becomes parentCover, but attach is still called
        // with any parent.
        if (parent is Cover<*>) {
            this.parentCover = parent
        }
        coverAdapter.attach(parent, coverParams)
    }

    /**
     * A cover that is not a View is ignored, and nested covers are sized to wrap their content.
     */
    override fun addCover(cover: Cover<out BaseCover>) {
        (cover as? View)?.let { addView(cover, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) }
    }

    override fun updateCover(coverParams: CoverParams) {
        coverAdapter.updateLayout(coverParams)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        callback?.also { cb ->
            when (event?.action) {
                // Down
                MotionEvent.ACTION_DOWN -> {
                    pressed = true
                    // The down event is kept as the reference for drift and is what onTap
                    // receives.
                    lastEvent = event?.let { MotionEvent.obtain(it) }
                }
                // Move: moving more than 10px from the down point cancels the tap
                MotionEvent.ACTION_MOVE -> {
                    if (lastEvent == null) {
                        pressed = false
                    } else if (abs(event!!.x - lastEvent!!.x) > 10f
                            || abs(event.y - lastEvent!!.y) > 10f) {
                        pressed = false
                    }
                }
                // Up
                MotionEvent.ACTION_UP -> {
                    // pressed is not cleared here; the next down sets it again.
                    if (pressed && lastEvent != null) {
                        cb.onTap(this, lastEvent!!)
                    }
                }
                // Cancel
                MotionEvent.ACTION_CANCEL -> {
                    pressed = false
                }
            }
            return true
        }
        // Without a callback, touches get FrameLayout's default handling.
        return super.onTouchEvent(event)
    }

}

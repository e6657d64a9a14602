/*
 * A FrameLayout that serves as its own cover content, delegating layout to a CoverImageAdapter and
 * turning short touches into tap callbacks. The full constructor first runs the base constructor,
 * which creates the adapter, then records a Cover parent and attaches through the adapter.
 */
package com.syvonix.lib.applet.cover

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

class CoverView : FrameLayout, Cover<CoverImageAdapter> {

    override val callback: Cover.CoverCallback?
    override lateinit var coverParams: CoverParams
    override var parentCover: Cover<out BaseCover>? = null
    private var touching: Boolean = false
    private var downEvent: MotionEvent? = null
    private val sizeListener: SizeChangedListener?
    override val coverAdapter: CoverImageAdapter
    override val contentView: FrameLayout

    override fun updateCover(coverParams: CoverParams) {
        coverAdapter.updateLayout(coverParams)
    }

    override fun addCover(cover: Cover<out BaseCover>) {
        // Child covers are not tracked by this view
    }

    interface SizeChangedListener {
        fun onSizeChanged(coverView: CoverView, w: Int, h: Int)
    }

    constructor(
        context: Context, parent: FrameLayout, coverParams: CoverParams,
        callback: Cover.CoverCallback?, sizeListener: SizeChangedListener?
    ) : this(context, null, 0, callback, sizeListener) {
        if (parent is Cover<*>) {
            parentCover = parent
        }
        // Attaching comes after parentCover is set, since updateLayout reads parentCover to choose
        // how margins are offset.
        coverAdapter.attach(parent, coverParams)
    }

    constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
        callback: Cover.CoverCallback? = null, sizeListener: SizeChangedListener? = null
    ) : super(context, attrs, defStyleAttr) {
        this.callback = callback
        this.sizeListener = sizeListener
        this.coverAdapter = CoverImageAdapter(context, this)
        this.contentView = this
    }

    /**
     * With a callback set, every event is consumed; a tap is reported on ACTION_UP only if a down
     * was recorded and no move past the slop or cancel came in between.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (callback == null) {
            return super.onTouchEvent(event)
        }
        val eventAction = event?.action
        if (eventAction == MotionEvent.ACTION_DOWN) {
            touching = true
            // A copy is kept because the framework reuses the event object after dispatch; the tap
            // callback later receives this down event rather than the up event.
            downEvent = MotionEvent.obtain(event!!)
        } else if (eventAction == MotionEvent.ACTION_MOVE) {
            // A move with no recorded down cannot be measured against a start, so the touch is
            // dropped.
            if (downEvent == null) {
                touching = false
            } else {
                // A move beyond 10 px on either axis cancels the tap
                val moveX = event!!.x
                val downX = downEvent!!.x
                val slopX = (moveX - downX).toDouble()
                val absMoveX = Math.abs(slopX)
                if (absMoveX > 10.0) {
                    touching = false
                } else {
                    val moveY = event.y
                    val downY = downEvent!!.y
                    val slopY = (moveY - downY).toDouble()
                    val absMoveY = Math.abs(slopY)
                    if (absMoveY > 10.0) {
                        touching = false
                    }
                }
            }
        } else if (eventAction == MotionEvent.ACTION_UP) {
            if (touching && downEvent != null) {
                callback.onTap(this, downEvent!!)
            }
        } else if (eventAction == MotionEvent.ACTION_CANCEL) {
            touching = false
        }
        return true
    }

    /**
     * Forwards a size change to the listener given at construction, and does nothing when there is
     * none.
     */
    fun notifySizeChanged(width: Int, height: Int) {
        sizeListener?.onSizeChanged(this, width, height)
    }

}

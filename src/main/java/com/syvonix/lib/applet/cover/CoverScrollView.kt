/*
 * A ScrollView that acts as a Cover, hosting child covers inside a FrameLayout content view and
 * reporting touches to a CoverCallback. dispatchTouchEvent passes each non-null event to
 * onCoverTouch before normal dispatch. onTouchEvent then forwards moves to onCoverMove and follows
 * a down, move and up sequence to report taps. The four-argument constructor does the attaching:
 * it records the parent as parentCover, adds contentView, then calls coverAdapter.attach. After
 * that, addCover places child covers into contentView and updateCover hands new params to the
 * adapter.
 */
package com.syvonix.lib.applet.cover

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import kotlin.math.abs

class CoverScrollView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    override val callback: CoverCallback? = null
) : ScrollView(context, attrs, defStyle), Cover<EmptyCoverAdapter> {

    /**
     * The adapter receives this view twice; attachment and later layout updates both go through
     * it.
     */
    override val coverAdapter = EmptyCoverAdapter(context, this, this)
    /**
     * Created on first access, which is the addView call in the secondary constructor, so child
     * covers always land in the same FrameLayout.
     */
    override val contentView: FrameLayout by lazy { FrameLayout(context) }
    /**
     * Reading this before it has been assigned throws UninitializedPropertyAccessException.
     */
    override lateinit var coverParams: CoverParams
    override var parentCover: Cover<out BaseCover>? = null
    private var tracking = false
    /**
     * Holds a copy made with MotionEvent.obtain, because the framework reuses the original event
     * after dispatch; each ACTION_DOWN replaces it.
     */
    private var downEvent: MotionEvent? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        if (callback != null) {
            // The raw action is compared, not actionMasked, so pointer actions such as
            // ACTION_POINTER_DOWN and a null event match no branch.
            when (ev?.action) {
                MotionEvent.ACTION_DOWN -> {
                    tracking = true
                    downEvent = MotionEvent.obtain(ev)
                }
                MotionEvent.ACTION_MOVE -> {
                    callback.onCoverMove(this, ev)
                    // A move with no recorded down cannot belong to a tap, so tracking stops.
                    if (downEvent == null) {
                        tracking = false
                    } else {
                        // Moving more than 10 px on either axis ends the tap. For example, down at
                        // (0,0) then a move to (11,3) means onTap is not reported.
                        if (abs(ev.x - downEvent!!.x) > 10 || abs(ev.y - downEvent!!.y) > 10) {
                            tracking = false
                        }
                    }
                }
                MotionEvent.ACTION_UP -> {
                    // onTap receives the stored down event, not the up event. tracking is not
                    // reset here; the next ACTION_DOWN sets it again.
                    if (tracking) {
                        downEvent?.let {
                            callback.onTap(this, it)
                        }
                    }
                }
                // A cancelled gesture clears tracking so no tap is reported for it.
                MotionEvent.ACTION_CANCEL -> {
                    tracking = false
                }
            }
        }
        // The tap and move logic never consumes the event; the return value always comes from
        // ScrollView, so scrolling still works.
        return super.onTouchEvent(ev)
    }

    /**
     * Runs before the event reaches children or onTouchEvent, so onCoverTouch sees every event,
     * including ones a child later handles.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        ev?.let {
            callback?.onCoverTouch(this, it)
        }

        return super.dispatchTouchEvent(ev)
    }

    override fun updateCover(coverParams: CoverParams) {
        coverAdapter.updateLayout(coverParams)
    }

    override fun addCover(cover: Cover<out BaseCover>) {
        // Covers that are not Views cannot be added to the layout and are ignored without error.
        if (cover !is View) {
            return
        }
        contentView.addView(
            cover,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    constructor(
        context: Context,
        parent: FrameLayout,
        coverParams: CoverParams,
        callback: CoverCallback?
    ) : this(context, callback = callback) {
        // parentCover is set only when the given FrameLayout also implements Cover; otherwise it
        // stays null.
        parent.let {
            if (it is Cover<*>) {
                parentCover = it
            }
        }
        addView(
            contentView, ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The adapter is attached last, after contentView is already in place.
        coverAdapter.attach(parent, coverParams)
    }

    interface CoverCallback : Cover.CoverCallback {
        /**
         * cover 收到触摸事件
         */
        fun onCoverTouch(cover: Cover<out BaseCover>, event: MotionEvent)
        /**
         * cover 滑动
         */
        fun onCoverMove(cover: Cover<out BaseCover>, event: MotionEvent)
    }
}

package com.syvonix.lib.applet.cover

import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

/** A native view the page lays over its web view: a text, an image or a scrollable cover. */
interface Cover<T : BaseCover> {
    val callback: CoverCallback?
    var coverParams: CoverParams
    /** The cover this one sits in, or null for one on the page itself. */
    var parentCover: Cover<out BaseCover>?
    val coverAdapter: T
    /** Where the cover's content and its child covers go. */
    val contentView: FrameLayout

    fun addCover(cover: Cover<out BaseCover>)

    fun updateCover(coverParams: CoverParams)

    interface CoverCallback {
        /** A tap on the cover, with the event it began with. */
        fun onTap(cover: Cover<out BaseCover>, event: MotionEvent)
    }
}

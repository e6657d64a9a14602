package com.syvonix.lib.applet.model

import android.webkit.URLUtil
import com.syvonix.lib.applet.extensions.common.orZero
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.components.coverview.model.Position

/**
 * A page's `<video>` attributes, as it inserts or updates a player. An update carries only what
 * changed, so every field is null unless given. Times are in seconds.
 */
class PlayerOptions {
    var videoPlayerId: String? = null
    var src: String? = null
    var poster: String? = null
    var backgroundPoster: String? = null
    var title: String? = null
    var initialTime: Float? = null
    var duration: Float? = null
    var loop: Boolean? = null
    var muted: Boolean? = null
    var autoplay: Boolean? = null
    var controls: Boolean? = null
    var showCenterPlayBtn: Boolean? = null
    var enableDanmu: Boolean? = null
    var enableAutoRotation: Boolean? = null
    var autoPauseIfOpenNative: Boolean? = null
    var objectFit: String? = null
    var position: Position? = null

    /** Whether the initial time is still to be sought to. */
    private var initialTimeWillWork: Boolean? = null

    val fitMode: String
        get() = objectFit ?: "contain"

    val durationInMillSeconds: Int
        get() = (duration.orZero() * 1000).toInt()

    fun setInitialTimeWillWork() {
        initialTimeWillWork = true
    }

    /** Hands the initial time over while it is armed; it is spent once the receiver takes it. */
    fun getInitialTimeInMillSeconds(receiver: (Int) -> Boolean) {
        if (initialTimeWillWork == true && receiver((initialTime.orZero() * 1000).toInt())) {
            initialTimeWillWork = false
        }
    }

    fun getPoster(pageCore: PageCore) = resolve(pageCore, poster.orEmpty())

    /** The poster of background playback, as the page gave it. */
    fun getBackgroundPoster(@Suppress("UNUSED_PARAMETER") pageCore: PageCore) = backgroundPoster ?: poster

    fun getSource(pageCore: PageCore, callback: (String?) -> Unit) = callback(src?.let { resolve(pageCore, it) })

    /** A web URL as it is, an applet path as its file. */
    private fun resolve(pageCore: PageCore, path: String) =
        if (URLUtil.isNetworkUrl(path)) path
        else pageCore.getAppConfig().getLocalFileAbsolutePath(pageCore.context, path)
}

/** Whether the player pauses while the applet opens a native page; it does unless the page said no. */
fun autoPauseIfOpenNative(options: PlayerOptions?) = options?.autoPauseIfOpenNative != false

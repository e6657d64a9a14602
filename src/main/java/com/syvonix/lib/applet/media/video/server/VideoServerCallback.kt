package com.syvonix.lib.applet.media.video.server

import com.syvonix.lib.applet.media.video.VideoPlayerListener

/** A player listener that overrides what it needs. */
open class VideoServerCallback : VideoPlayerListener {

    override fun onPrepared() {}
}

package com.syvonix.lib.applet.media.video.context

/** A page's video player, as the video calls see it. */
interface VideoPlayer {

    fun enterFullScreen()
}

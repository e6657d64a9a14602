package com.syvonix.lib.applet.media.video

/** Hears that a player's media is prepared. */
interface VideoPlayerListener {

    fun onPrepared()
}

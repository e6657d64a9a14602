package com.syvonix.lib.applet.media.video.server

/** Makes the video server's media player engines. */
abstract class AbsFinMediaPlayerFactory<P : AbsFinMediaPlayer> {

    abstract fun createPlayer(): P
}

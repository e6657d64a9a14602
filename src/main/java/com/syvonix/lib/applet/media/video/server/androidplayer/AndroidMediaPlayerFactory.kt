/*
 * Supplies AbsFinMediaPlayerFactory with MediaPlayer-backed players, building a new
 * AndroidMediaPlayer on every createPlayer call.
 */
package com.syvonix.lib.applet.media.video.server.androidplayer

import com.syvonix.lib.applet.media.video.server.AbsFinMediaPlayerFactory

/**
 * Creates [AndroidMediaPlayer] instances.
 */
internal class AndroidMediaPlayerFactory : AbsFinMediaPlayerFactory<AndroidMediaPlayer>() {

    override fun createPlayer(): AndroidMediaPlayer {
        return AndroidMediaPlayer()
    }
}

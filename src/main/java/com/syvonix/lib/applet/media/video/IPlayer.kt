package com.syvonix.lib.applet.media.video

import android.view.Surface

/**
 * One player of the video server, as a page's PlayerContext drives it. Times are in ms. The play
 * states: 0 idle, 1 preparing its source, 3 prepared, 4 playing, 5 paused, 6 stopped, 7 ended,
 * 8 error.
 */
interface IPlayer {

    val playerId: String

    val tag: String

    /** Takes one of the Video*Source callbacks, which then hears the player's events of its kind. */
    fun registerCallback(callback: Any)

    fun onActivityPause()

    fun onActivityResume()

    fun start()

    fun pause()

    fun stop()

    fun reset()

    fun release()

    /** Plays on with no surface to show on, until a surface is cleared. */
    fun requestBackgroundPlayback()

    fun setSurface(surface: Surface?)

    /** Stops showing on the surface, if it is the one shown on, and ends background playback. */
    fun clearSurface(surface: Surface?)

    fun setPlaybackRate(rate: Float)

    fun seekTo(position: Int)

    fun setLoop(loop: Boolean)

    fun setMuted(muted: Boolean)

    /** What background playback shows: the title, the poster's path and the duration the page gave. */
    fun setSourceWithLocalPath(title: String?, posterPath: String, duration: Int)

    /** Sets the source and prepares it. */
    fun setDataSource(src: String?)

    fun getPlayState(): Int

    fun getVideoWidth(): Int

    fun getVideoHeight(): Int

    /** The media's duration once prepared, before that the one the page gave. */
    fun getVideoDuration(): Int

    fun getBufferedPosition(): Int

    fun getDuration(): Int

    fun getPlaybackTime(): Int

    fun isMuted(): Boolean

    /** Whether it plays in the background. */
    fun isPrepared(): Boolean

    fun isPlaying(): Boolean

    /** Whether the media is prepared (states 3 to 7). */
    fun isReady(): Boolean

    fun setPlayerListener(listener: VideoPlayerListener?)
}

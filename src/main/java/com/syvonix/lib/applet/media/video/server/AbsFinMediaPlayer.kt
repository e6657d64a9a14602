/*
 * Defines the engine contract the video server plays through, with calls shaped like
 * android.media.MediaPlayer's, plus one mutable PlayerListener slot that subclasses report events
 * to. VideoServerPlayer makes one engine, sets itself as the listener and empties the slot before
 * release, so it hears nothing from an engine it has released.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.view.Surface
import android.view.SurfaceHolder

/** A media player engine of the video server; it reports to its [PlayerListener]. */
abstract class AbsFinMediaPlayer {

    /**
     * Holds one listener at a time: setting a new one replaces the old, and null leaves no one to
     * report to.
     */
    private var playerListener: PlayerListener? = null

    fun getPlayerListener() = playerListener

    fun setPlayerListener(listener: PlayerListener?) {
        playerListener = listener
    }

    abstract fun getTag(): String
    abstract fun getSpeed(): Float
    abstract fun setSpeed(speed: Float)
    abstract fun getTcpSpeed(): Long
    abstract fun getBufferedPercentage(): Int
    abstract fun start()
    abstract fun pause()
    abstract fun stop()
    abstract fun prepare()
    abstract fun prepareAsync()
    abstract fun reset()
    abstract fun release()
    abstract fun seekTo(position: Long)
    abstract fun setAudioAttributes(attributes: AudioAttributes)
    abstract fun setAudioStreamType(stream: Int)
    /**
     * headers may be null, and VideoServerPlayer always passes null.
     */
    abstract fun setDataSource(context: Context, url: String?, headers: Map<String, String>?)
    abstract fun setDataSource(descriptor: AssetFileDescriptor?)
    abstract fun setDisplay(surfaceHolder: SurfaceHolder?)
    abstract fun setLooping(isLooping: Boolean)
    abstract fun setSurface(surface: Surface?)
    abstract fun setVolume(leftVolume: Float, rightVolume: Float)
    abstract fun getCurrentPosition(): Int
    abstract fun getDuration(): Int
    abstract fun getVideoHeight(): Int
    abstract fun getVideoWidth(): Int
    abstract fun isLooping(): Boolean
    abstract fun isPlaying(): Boolean
    abstract fun setOptions()

    /** What a media player engine reports. */
    interface PlayerListener {
        fun onBufferingUpdate(player: AbsFinMediaPlayer, percent: Int)
        // The defaults let an engine report a failure with only the player: what becomes
        // MEDIA_ERROR_UNKNOWN, extra 0 and no message.
        fun onError(player: AbsFinMediaPlayer, what: Int = MediaPlayer.MEDIA_ERROR_UNKNOWN, extra: Int = 0, message: String? = null)
        fun onInfo(player: AbsFinMediaPlayer, what: Int, extra: Int)
        fun onPrepared(player: AbsFinMediaPlayer)
        fun onCompletion(player: AbsFinMediaPlayer)
        fun onSeekComplete(player: AbsFinMediaPlayer)
        // Unlike the other events, this one does not say which engine it came from.
        fun onVideoSizeChanged(width: Int, height: Int)
    }
}

/*
 * Adapts android.media.MediaPlayer to the AbsFinMediaPlayer contract. Caller commands go straight
 * to one wrapped MediaPlayer, and its seven callbacks come back to this object, which passes them
 * on with itself as the source to the listener from getPlayerListener. Most commands catch
 * failures and turn them into listener onError calls. Exceptions are not caught in reset,
 * setVolume, setLooping, setAudioStreamType or the getters. Listener wiring is set up in init and
 * removed first in release, so callbacks stop before the native player is stopped and freed.
 */
package com.syvonix.lib.applet.media.video.server.androidplayer

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder

import com.syvonix.lib.applet.media.video.server.AbsFinMediaPlayer

/**
 * Player backed by android.media.MediaPlayer.
 *
 * Calls into the native player are wrapped with try-catch, and failures
 * are reported through the player listener's `onError()`.
 *
 * @see [AndroidMediaPlayerFactory]
 */
internal class AndroidMediaPlayer : AbsFinMediaPlayer(),
    MediaPlayer.OnErrorListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnInfoListener,
    MediaPlayer.OnBufferingUpdateListener,
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnVideoSizeChangedListener,
    MediaPlayer.OnSeekCompleteListener {

    /**
     * The one native player used for this wrapper's whole lifetime; once release() frees it, it
     * must not be used again.
     */
    private val mediaPlayer = MediaPlayer()
    /**
     * Holds the last percentage from onBufferingUpdate and stays 0 until the first update arrives;
     * getBufferedPercentage only reads this cached value.
     */
    private var bufferedPercentage: Int = 0

    /**
     * setOptions does nothing here; attachListeners(this) routes all MediaPlayer callbacks into
     * the overrides below.
     */
    init {
        setOptions()
        attachListeners(this)
    }

    override fun getTag(): String = "MediaPlayer"

    /**
     * Passing null clears all seven registrations, which release uses to detach before tearing the
     * player down.
     */
    private fun attachListeners(listener: AndroidMediaPlayer?) {
        mediaPlayer.setOnBufferingUpdateListener(listener)
        mediaPlayer.setOnCompletionListener(listener)
        mediaPlayer.setOnErrorListener(listener)
        mediaPlayer.setOnInfoListener(listener)
        mediaPlayer.setOnPreparedListener(listener)
        mediaPlayer.setOnSeekCompleteListener(listener)
        mediaPlayer.setOnVideoSizeChangedListener(listener)
    }

    /**
     * Returns 1 when the API level is below M, when reading playback params throws, or when the
     * reported speed is 0, so callers never see 0.
     */
    override fun getSpeed(): Float {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val speed = mediaPlayer.playbackParams.speed
                if (speed == 0f) 1f else speed
            } catch (e: Exception) {
                1f
            }
        } else {
            1f
        }
    }

    /**
     * Always returns 0; this backend reports no network speed.
     */
    override fun getTcpSpeed(): Long {
        return 0L
    }

    override fun getBufferedPercentage(): Int {
        return bufferedPercentage
    }

    /**
     * Stores the percent before notifying, so a listener that calls getBufferedPercentage sees the
     * new value.
     */
    override fun onBufferingUpdate(player: MediaPlayer?, percent: Int) {
        this.bufferedPercentage = percent
        getPlayerListener()?.onBufferingUpdate(this, percent)
    }

    /**
     * Only IllegalStateException is caught here (for example, pausing before prepare); other
     * exceptions reach the caller.
     */
    override fun pause() {
        try {
            mediaPlayer.pause()
        } catch (e: IllegalStateException) {
            getPlayerListener()?.onError(this, message = e.localizedMessage)
        }

    }

    /**
     * prepare blocks until the player is ready; only IllegalStateException goes to onError, so I/O
     * failures from prepare still throw.
     */
    override fun prepare() {
        try {
            mediaPlayer.prepare()
        } catch (e: IllegalStateException) {
            getPlayerListener()?.onError(this, message = e.localizedMessage)
        }

    }

    override fun prepareAsync() {
        try {
            mediaPlayer.prepareAsync()
        } catch (e: IllegalStateException) {
            getPlayerListener()?.onError(this, message = e.localizedMessage)
        }

    }

    /**
     * The order matters: detach callbacks, then stop (an invalid-state stop is reported to the
     * player listener rather than thrown), then free native resources.
     */
    override fun release() {
        attachListeners(null)
        stop()
        mediaPlayer.release()
    }

    /**
     * This call is not wrapped, so any exception from reset reaches the caller.
     */
    override fun reset() {
        mediaPlayer.reset()
    }

    /**
     * From API O the Long position is used with SEEK_CLOSEST; older APIs take an Int, so toInt()
     * wraps positions beyond the Int range.
     */
    override fun seekTo(position: Long) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mediaPlayer.seekTo(position, MediaPlayer.SEEK_CLOSEST)
            } else {
                mediaPlayer.seekTo(position.toInt())
            }
        } catch (e: IllegalStateException) {
            getPlayerListener()?.onError(this, message = e.localizedMessage)
        }
    }

    /**
     * Below LOLLIPOP the attributes are silently ignored.
     */
    override fun setAudioAttributes(attributes: AudioAttributes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(attributes)
        }
    }

    override fun setAudioStreamType(stream: Int) {
        mediaPlayer.setAudioStreamType(stream)
    }

    /**
     * Any exception, including one from parsing the url, is reported through onError instead of
     * being thrown.
     */
    override fun setDataSource(context: Context, url: String?, headers: Map<String, String>?) {
        try {
            mediaPlayer.setDataSource(context, Uri.parse(url), headers)
        } catch (e: Exception) {
            getPlayerListener()?.onError(this, message = e.localizedMessage)
        }
    }

    /**
     * A null descriptor is reported without touching the player. Otherwise, offset and length
     * limit reading to the asset's part of the file.
     */
    override fun setDataSource(descriptor: AssetFileDescriptor?) {
        if (descriptor == null) {
            getPlayerListener()?.onError(this, message = "AssetFileDescriptor object is null")
        } else {
            try {
                mediaPlayer.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
            } catch (e: Exception) {
                getPlayerListener()?.onError(this, message = e.localizedMessage)
            }

        }
    }

    override fun setDisplay(surfaceHolder: SurfaceHolder?) {
        try {
            mediaPlayer.setDisplay(surfaceHolder)
        } catch (e: Exception) {
            getPlayerListener()?.onError(this, message = e.localizedMessage)
        }
    }

    override fun setLooping(isLooping: Boolean) {
        mediaPlayer.isLooping = isLooping
    }

    /**
     * Below API M the request is ignored; failures report what and extra as -1.
     */
    override fun setSpeed(speed: Float) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // changing the playback params may throw, so failures go to the listener
                mediaPlayer.playbackParams = mediaPlayer.playbackParams.setSpeed(speed)
            } catch (e: Exception) {
                getPlayerListener()?.onError(this, what = -1, extra = -1, message = e.localizedMessage)
            }
        }
    }

    /**
     * Unlike the other wrapped setters, this one also prints the stack trace before reporting.
     */
    override fun setSurface(surface: Surface?) {
        try {
            mediaPlayer.setSurface(surface)
        } catch (e: Exception) {
            e.printStackTrace()
            getPlayerListener()?.onError(this, message = e.localizedMessage)
        }

    }

    override fun setVolume(leftVolume: Float, rightVolume: Float) {
        mediaPlayer.setVolume(leftVolume, rightVolume)
    }

    override fun start() {
        try {
            mediaPlayer.start()
        } catch (e: IllegalStateException) {
            getPlayerListener()?.onError(this, message = e.localizedMessage)
        }

    }

    override fun stop() {
        try {
            mediaPlayer.stop()
        } catch (e: IllegalStateException) {
            getPlayerListener()?.onError(this, message = e.localizedMessage)
        }

    }

    /**
     * These getters call MediaPlayer directly, so any state errors they raise are not converted to
     * onError.
     */
    override fun getCurrentPosition(): Int = mediaPlayer.currentPosition

    override fun getDuration(): Int = mediaPlayer.duration

    override fun getVideoHeight(): Int = mediaPlayer.videoHeight

    override fun getVideoWidth(): Int = mediaPlayer.videoWidth

    override fun isLooping(): Boolean = mediaPlayer.isLooping

    override fun isPlaying(): Boolean = mediaPlayer.isPlaying

    /**
     * Reads the size from mp rather than from the width and height parameters, and reports nothing
     * while either is 0.
     */
    override fun onVideoSizeChanged(mp: MediaPlayer, width: Int, height: Int) {
        val videoWidth = mp.videoWidth
        val videoHeight = mp.videoHeight
        if (videoWidth != 0 && videoHeight != 0) {
            getPlayerListener()?.onVideoSizeChanged(videoWidth, videoHeight)
        }
    }

    override fun onSeekComplete(mp: MediaPlayer?) {
        getPlayerListener()?.onSeekComplete(this)
    }

    /**
     * Determines whether the media player has a *video* track.
     */
    private fun hasVideoTrack(): Boolean {
        return try {
            mediaPlayer.trackInfo.any { it.trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Prepared is reported first. For sources without a video track, a synthetic
     * MEDIA_INFO_VIDEO_RENDERING_START with extra 0 follows, so the listener still gets that code.
     * A trackInfo failure also takes this path.
     */
    override fun onPrepared(mp: MediaPlayer?) {
        getPlayerListener()?.onPrepared(this)

        if (!hasVideoTrack()) {
            // an audio-only stream
            getPlayerListener()?.onInfo(this, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0)
        }
    }

    /**
     * Logs the codes and forwards them; returning true marks the error as handled, so MediaPlayer
     * does not then call onCompletion.
     */
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        Log.e("FinAndroidMediaPlayer", "onError(what=$what, extra=$extra)")
        getPlayerListener()?.onError(this, what, extra)
        return true
    }

    /**
     * Forwards every info code unfiltered, such as buffering start and end.
     */
    override fun onInfo(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        getPlayerListener()?.onInfo(this, what, extra)
        return true
    }

    override fun onCompletion(mp: MediaPlayer?) {
        getPlayerListener()?.onCompletion(this)
    }

    override fun setOptions() {
        // no-op
    }

}

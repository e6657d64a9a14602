/*
 * Wraps one engine from AndroidMediaPlayerFactory and keeps its own play-state code. Transport
 * calls and engine events move that code and fan events out to the callbacks registered by type.
 * setDataSource resets a used player, moves to state 1 and prepares asynchronously; onPrepared
 * moves to 3 and calls both listeners. Entering state 4 restarts the time-report loop. release
 * empties every callback and detaches from the engine, leaving state -1.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.Context
import android.media.MediaPlayer
import android.view.Surface
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.VideoBufferSource
import com.syvonix.lib.applet.media.video.VideoCompletionSource
import com.syvonix.lib.applet.media.video.VideoErrorSource
import com.syvonix.lib.applet.media.video.VideoLoadingSource
import com.syvonix.lib.applet.media.video.VideoPlayerListener
import com.syvonix.lib.applet.media.video.VideoSeekSource
import com.syvonix.lib.applet.media.video.VideoStateSource
import com.syvonix.lib.applet.media.video.VideoTimeSource
import com.syvonix.lib.applet.media.video.VideoWaitingSource
import com.syvonix.lib.applet.media.video.server.androidplayer.AndroidMediaPlayerFactory
import com.syvonix.lib.applet.utils.MainHandler

/**
 * A player of the video server: a media player engine from the factory, with the play states and
 * the callbacks of [IPlayer]. Its events come on the main thread; the time is reported every
 * 250 ms while it plays.
 */
class VideoServerPlayer(private val context: Context, override val playerId: String) : IPlayer,
    AbsFinMediaPlayer.PlayerListener {

    /**
     * The engine reports back through the listener set here, so its events arrive as the
     * engine-listener overrides below.
     */
    private val player = AndroidMediaPlayerFactory().createPlayer().also { it.setPlayerListener(this) }
    /**
     * Holds callbacks of any Video*Source kind in registration order; each<T> picks out those of
     * one kind for every event.
     */
    private val callbacks = ArrayList<Any>()
    private var listener: VideoPlayerListener? = null
    private var preparedCallback: VideoServerCallback? = null
    private var state = 0
    private var surface: Surface? = null
    private var background = false
    private var muted = false
    /**
     * Set only when an activity pause stopped playback, so a resume restarts just what that pause
     * stopped.
     */
    private var pausedByActivity = false
    /**
     * Holds the duration from setSourceWithLocalPath; getVideoDuration reports it until the media
     * is ready.
     */
    private var givenDuration = 0

    private val timeUpdate = object : Runnable {
        override fun run() {
            // Once the state leaves 4, the runnable returns without reposting, which ends the
            // loop.
            if (state != 4) return
            each<VideoTimeSource.Callback> { it.onTimeUpdate(this@VideoServerPlayer, getPlaybackTime(), getVideoDuration()) }
            MainHandler.get().postDelayed(this, 250)
        }
    }

    override val tag: String
        get() = player.getTag()

    /**
     * filterIsInstance builds a new list before dispatch, so a callback that registers another, or
     * calls release, during dispatch does not disturb the loop.
     */
    private inline fun <reified T> each(action: (T) -> Unit) = callbacks.filterIsInstance<T>().forEach(action)

    private fun setState(newState: Int) {
        state = newState
        each<VideoStateSource.Callback> { it.onStateChanged(this, newState) }
        if (newState == 4) {
            // Removing the pending run first keeps a single timer chain when start is called while
            // already playing; run then reports at once and reposts itself.
            MainHandler.get().removeCallbacks(timeUpdate)
            timeUpdate.run()
        }
    }

    override fun registerCallback(callback: Any) {
        if (callback !in callbacks) callbacks.add(callback)
    }

    override fun onActivityPause() {
        // Pauses only a foreground player that is playing; a background player keeps going when
        // the activity pauses.
        pausedByActivity = state == 4 && !background
        if (pausedByActivity) pause()
    }

    override fun onActivityResume() {
        // Clearing the flag afterwards means a second resume does not start playback again.
        if (pausedByActivity) start()
        pausedByActivity = false
    }

    override fun start() {
        player.start()
        // In the error state the engine is still called, but the state stays 8 until reset or a
        // new source.
        if (state != 8) setState(4)
    }

    override fun pause() {
        player.pause()
        if (state != 8) setState(5)
    }

    override fun stop() {
        player.stop()
        if (state != 8) setState(6)
    }

    override fun reset() {
        player.reset()
        // Returns to 0 whatever the state was, including 8, so this is the way out of the error
        // state.
        setState(0)
    }

    override fun release() {
        callbacks.clear()
        listener = null
        preparedCallback = null
        player.setPlayerListener(null)
        player.release()
        // Set directly, not through setState, so no callback hears -1 (all were removed above). -1
        // is outside 3..7, so isReady and isPlaying are false from here.
        state = -1
    }

    override fun requestBackgroundPlayback() {
        background = true
        // Detaches the engine's output but keeps the remembered surface, so clearSurface can still
        // match it later.
        player.setSurface(null)
    }

    override fun setSurface(surface: Surface?) {
        this.surface = surface
        player.setSurface(surface)
    }

    override fun clearSurface(surface: Surface?) {
        background = false
        // Only the surface currently shown is detached. Example: view A sets s1, view B sets s2,
        // then A clears s1, and s2 stays attached.
        if (surface != null && surface == this.surface) setSurface(null)
    }

    override fun setPlaybackRate(rate: Float) = player.setSpeed(rate)

    override fun seekTo(position: Int) = player.seekTo(position.toLong())

    override fun setLoop(loop: Boolean) = player.setLooping(loop)

    override fun setMuted(muted: Boolean) {
        this.muted = muted
        // Muting sets volume 0 on both channels, and unmuting always sets 1, not an earlier level.
        if (muted) player.setVolume(0f, 0f) else player.setVolume(1f, 1f)
    }

    /** Background playback here shows no notification, so only the duration is kept. */
    override fun setSourceWithLocalPath(title: String?, posterPath: String, duration: Int) {
        givenDuration = duration
    }

    override fun setDataSource(src: String?) {
        // A used player is reset to 0 first, which also sends state 0 to the state callbacks.
        if (state != 0) reset()
        player.setDataSource(context, src, null)
        // If the state changed during setDataSource, for example an error callback set 8,
        // preparing is skipped and no loading is announced.
        if (state != 0) return
        setState(1)
        each<VideoLoadingSource.Callback> { it.onLoadingChanged(this, true) }
        // Asynchronous: onPrepared below completes the move to state 3.
        player.prepareAsync()
    }

    override fun getPlayState() = state

    override fun getVideoWidth() = if (isReady()) player.getVideoWidth() else 0

    override fun getVideoHeight() = if (isReady()) player.getVideoHeight() else 0

    /**
     * Unlike getDuration, this falls back to the page's duration before the media is ready. For
     * example, getDuration gives 0 but this gives 30000 if the page gave 30000.
     */
    override fun getVideoDuration() = if (isReady()) player.getDuration() else givenDuration

    /**
     * Derived from the engine's percent of the whole duration: 60000 ms at 25% gives 15000. Before
     * ready, getDuration is 0, so the result is 0.
     */
    override fun getBufferedPosition() = getDuration() * player.getBufferedPercentage() / 100

    override fun getDuration() = if (isReady()) player.getDuration() else 0

    override fun getPlaybackTime() = if (isReady()) player.getCurrentPosition() else 0

    override fun isMuted() = muted

    override fun isPrepared() = background

    override fun isPlaying() = isReady() && player.isPlaying()

    /**
     * States 3 (prepared) through 7 (ended) include paused and stopped; idle, preparing, error and
     * the -1 after release are excluded.
     */
    override fun isReady() = state in 3..7

    /** A [VideoServerCallback] hears the next prepare once, beside the view's listener. */
    override fun setPlayerListener(listener: VideoPlayerListener?) {
        // A VideoServerCallback takes the one-shot slot and leaves the regular listener as it was;
        // any other listener, or null, replaces the regular one.
        if (listener is VideoServerCallback) preparedCallback = listener else this.listener = listener
    }

    override fun onBufferingUpdate(player: AbsFinMediaPlayer, percent: Int) =
        each<VideoBufferSource.Callback> { it.onVideoProgress(this, percent) }

    override fun onError(player: AbsFinMediaPlayer, what: Int, extra: Int, message: String?) {
        // The state becomes 8 before the error callbacks run, so getPlayState already reports the
        // error inside them.
        setState(8)
        each<VideoErrorSource.Callback> { it.onVideoError(this, what, extra) }
    }

    override fun onInfo(player: AbsFinMediaPlayer, what: Int, extra: Int) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START || what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            // Buffering start reports loading true and buffering end reports false; every info
            // code, these included, then goes to the waiting callbacks.
            each<VideoLoadingSource.Callback> { it.onLoadingChanged(this, what == MediaPlayer.MEDIA_INFO_BUFFERING_START) }
        }
        each<VideoWaitingSource.Callback> { it.onVideoInfo(this, what, extra) }
    }

    override fun onPrepared(player: AbsFinMediaPlayer) {
        setState(3)
        each<VideoLoadingSource.Callback> { it.onLoadingChanged(this, false) }
        listener?.onPrepared()
        // The slot is emptied before onPrepared runs, so the callback fires once, and a callback
        // set again inside onPrepared stays for the next prepare.
        preparedCallback?.also { preparedCallback = null }?.onPrepared()
    }

    override fun onCompletion(player: AbsFinMediaPlayer) {
        // A completion reported while looping is ignored, so the state stays 4 and time updates go
        // on.
        if (player.isLooping()) return
        setState(7)
        each<VideoCompletionSource.Callback> { it.onCompletion(this) }
    }

    override fun onSeekComplete(player: AbsFinMediaPlayer) = each<VideoSeekSource.Callback> { it.onSeeked(this) }

    override fun onVideoSizeChanged(width: Int, height: Int) {}
}

/*
 * Wraps an IPlayer behind the VideoPlayer interface, and sends almost every playback call through
 * a VideoServerGate.isAvailable check that turns the call into a no-op or a fixed fallback value
 * while the gate is closed. setup() stores the page core and options, registers the page event
 * senders as listeners, applies the options and binds a VideoPlayerView. attachVideoPlayer() can
 * later move playback, cover views and a cached frame to a different view. Events from the IPlayer
 * reach nine callback objects, and each one forwards its event to its own listener list on the
 * main handler. updateOptions() merges new options by reflection and reacts to each changed field,
 * while operate() maps JSON commands onto the same playback methods.
 */
package com.syvonix.lib.applet.media.video.context

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.RemoteException
import android.util.Patterns
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.extensions.common.asActivity
import com.syvonix.lib.applet.display.dp2pixels
import com.syvonix.lib.applet.extensions.common.forEachSafely
import com.syvonix.lib.applet.extensions.common.oneOf
import com.syvonix.lib.applet.extensions.common.orZero
import com.syvonix.lib.applet.lifecycle.ActivityLifecycleListener
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.utils.closeCompat
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.VideoBufferSource
import com.syvonix.lib.applet.media.video.VideoCompletionSource
import com.syvonix.lib.applet.media.video.VideoControlsSource
import com.syvonix.lib.applet.media.video.VideoErrorSource
import com.syvonix.lib.applet.media.video.VideoLoadingSource
import com.syvonix.lib.applet.media.video.VideoPlayerListener
import com.syvonix.lib.applet.media.video.VideoPlayerView
import com.syvonix.lib.applet.media.video.VideoSeekSource
import com.syvonix.lib.applet.media.video.VideoStateSource
import com.syvonix.lib.applet.media.video.VideoTimeSource
import com.syvonix.lib.applet.media.video.VideoWaitingSource
import com.syvonix.lib.applet.media.video.events.VideoControlsSender
import com.syvonix.lib.applet.media.video.events.VideoErrorSender
import com.syvonix.lib.applet.media.video.events.VideoProgressSender
import com.syvonix.lib.applet.media.video.events.VideoSeekSender
import com.syvonix.lib.applet.media.video.events.VideoStateSender
import com.syvonix.lib.applet.media.video.events.VideoTimeUpdateSender
import com.syvonix.lib.applet.media.video.events.VideoWaitingSender
import com.syvonix.lib.applet.media.video.server.VideoServerCallback
import com.syvonix.lib.applet.media.video.server.VideoServerGate
import com.syvonix.lib.applet.media.video.server.VideoWindowManager
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.model.autoPauseIfOpenNative
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.page.components.coverview.model.Position
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.cover.CoverView
import com.syvonix.lib.applet.utils.FileHashUtil
import com.syvonix.lib.applet.utils.doAsync
import com.syvonix.lib.applet.utils.MainHandler
import org.json.JSONObject
import java.io.File
import java.lang.reflect.Modifier
import java.util.LinkedList

/**
 * Several methods cast context to Activity, FinAppHomeActivity or BaseActivity, so those paths run
 * only when the context is such an activity. Methods that use pageCore!! or options!! need setup()
 * to have run first and release() not to have run since.
 */
class PlayerContext(
    val context: Context,
    val iPlayer: IPlayer
) : VideoPlayer {

    /**
     * Set by setup() and cleared by release(); initOptions, applyOptions, innerStartPlaying and
     * attachVideoPlayer dereference it with !!.
     */
    var pageCore: PageCore? = null
        private set
    var options: PlayerOptions? = null
        private set
    /**
     * The view currently bound. attachVideoPlayer() replaces it, while clearVideoPlayer() and
     * release() set it to null without binding another.
     */
    var videoPlayer: VideoPlayerView? = null

    /**
     * The last poster delivered by loadPoster; setPosterFromSource recycles it when a newer one
     * arrives.
     */
    var posterBitmap: Bitmap? = null
        private set
    /**
     * Tag of where posterBitmap came from, either "poster" or "frame"; setPosterListener replays
     * it with the bitmap.
     */
    private var posterSource: String = ""
    private var posterListener: PosterListener? = null

    /**
     * Backing store for isLocking, isDanmuActive and putFlag/getFlag; a key never written reads as
     * false.
     */
    private val extras = Bundle()
    /**
     * Recomputed only by updateCacheKey(), so it keeps its old value after the options or page
     * change.
     */
    var cacheKey = ""
        private set
    /**
     * Frame captured by requestBackgroundPlayback(). Loading listeners receive it,
     * attachVideoPlayer binds it while the player is prepared, and clearSurface() drops it.
     */
    private var snapshot: Bitmap? = null
    /**
     * Surface last reported by the bound view. It is passed to clearSurface() on a controls
     * toggle, on an error and on an exitBackgroundPlayback command.
     */
    private var surface: Surface? = null
    /**
     * Playback time paired with the bitmap taken from the previous view on unbind. Any time update
     * for a different time discards it, so only a frame that matches the current time is reused.
     */
    private var lastFrame: Pair<Int, Bitmap?>? = null
    /**
     * Makes sure the nine callbacks are registered with iPlayer only once; release() resets it so
     * the next setPosterFromSource registers them again.
     */
    private var listenersRegistered = false

    var isFullScreen: Boolean = false
    var fullScreenPlayerId: String = ""
    var isLandscape: Boolean = false
    var isFullScreenActive: Boolean = false
    /**
     * The full-screen position that resolvePosition() returns instead of the live playback time.
     */
    var playerPosition: Int = -1

    /**
     * Stored in extras under IS_LOCKING, so putFlag("IS_LOCKING", …) changes it too.
     */
    var isLocking: Boolean
        get() = extras.getBoolean("IS_LOCKING")
        set(value) = extras.putBoolean("IS_LOCKING", value)

    /**
     * Stored in extras, and the setter also pushes the value to the current view right away.
     */
    var isDanmuActive: Boolean
        get() = extras.getBoolean("IS_DANMU_ACTIVE")
        set(value) {
            extras.putBoolean("IS_DANMU_ACTIVE", value)
            videoPlayer?.setDanmuEnable(value)
        }

    /**
     * State callback registered with iPlayer. It reports this PlayerContext, not the IPlayer it
     * receives, to the listeners.
     */
    private val listeners = object : VideoStateSource.Callback {
        val stateChangedListeners = LinkedList<VideoPlayer.VideoStateListener>()
        override fun onStateChanged(player: IPlayer, state: Int) {
            stateChangedListeners dispatch { it.onStateChanged(this@PlayerContext, state) }
        }
    }

    /**
     * Time callback. Before dispatching, it drops lastFrame when the cached time differs: with a
     * frame cached at 5000, an update at 5250 clears it, while an update at 5000 keeps it.
     */
    private val sizeChangedListeners = object : VideoTimeSource.Callback {
        val sizeChangedListeners = LinkedList<VideoPlayer.VideoTimeListener>()
        override fun onTimeUpdate(player: IPlayer, current: Int, total: Int) {
            lastFrame?.takeIf { it.first != current }?.let { lastFrame = null }
            sizeChangedListeners dispatch { it.onTimeUpdate(this@PlayerContext, current, total) }
        }
    }

    /**
     * Loading callback; listeners get whatever snapshot holds at the moment the event arrives.
     */
    private val loadingListeners = object : VideoLoadingSource.Callback {
        val loadingListeners = LinkedList<VideoPlayer.VideoLoadingListener>()
        override fun onLoadingChanged(player: IPlayer, loading: Boolean) {
            loadingListeners dispatch { it.onLoadingChanged(this@PlayerContext, loading, snapshot) }
        }
    }

    /**
     * Completion callback; it forwards the event with this context as the player.
     */
    private val completionListeners = object : VideoCompletionSource.Callback {
        val completionListeners = LinkedList<VideoPlayer.VideoCompletionListener>()
        override fun onCompletion(player: IPlayer) {
            completionListeners dispatch { it.onCompletion(this@PlayerContext) }
        }
    }

    /**
     * Info callback. It returns true as soon as the dispatch is posted, so the result never
     * depends on what the listeners do.
     */
    private val infoListeners = object : VideoWaitingSource.Callback {
        val infoListeners = LinkedList<VideoPlayer.VideoWaitingListener>()
        override fun onVideoInfo(player: IPlayer, what: Int, extra: Int): Boolean {
            infoListeners dispatch { it.onVideoInfo(this@PlayerContext, what, extra) }
            return true
        }
    }

    /**
     * Buffer-progress callback; its list holds the VideoProgressListener instances.
     */
    private val seekListeners = object : VideoBufferSource.Callback {
        val seekListeners = LinkedList<VideoPlayer.VideoProgressListener>()
        override fun onVideoProgress(player: IPlayer, progress: Int) {
            seekListeners dispatch { it.onVideoProgress(this@PlayerContext, progress) }
        }
    }

    /**
     * Seek callback; its list holds the VideoSeekListener instances.
     */
    private val preparedListeners = object : VideoSeekSource.Callback {
        val preparedListeners = LinkedList<VideoPlayer.VideoSeekListener>()
        override fun onSeeked(player: IPlayer) {
            preparedListeners dispatch { it.onSeeked(this@PlayerContext) }
        }
    }

    /**
     * Controls-toggle callback. It clears the current surface, which also drops snapshot, before
     * notifying listeners.
     */
    private val controlListeners = object : VideoControlsSource.Callback {
        val controlListeners = LinkedList<VideoPlayer.VideoControlListener>()
        override fun onControlsToggle(player: IPlayer) {
            clearSurface(surface)
            controlListeners dispatch { it.onControlsToggle(this@PlayerContext) }
        }
    }

    /**
     * Error callback. It clears the surface, formats what and extra into the message text, and
     * returns true once the dispatch is posted.
     */
    private val errorListeners = object : VideoErrorSource.Callback {
        val errorListeners = LinkedList<VideoPlayer.VideoErrorListener>()
        override fun onVideoError(player: IPlayer, what: Int, extra: Int): Boolean {
            clearSurface(surface)
            errorListeners dispatch {
                it.onVideoError(this@PlayerContext, what, extra, "error(what=$what, extra=$extra)")
            }
            return true
        }
    }

    /**
     * Registered with the activity lifecycle registry in setup(), so activity pause and resume
     * reach iPlayer.
     */
    private val lifecycleListener = object : ActivityLifecycleListener {
        override fun onPause() {
            onActivityPause()
        }

        override fun onResume() {
            onActivityResume()
        }
    }

    /**
     * Applies loop, mute, danmu and the source from options, then calls applyOptions(), which may
     * start loading. Danmu is left unchanged in full screen so a full-screen context keeps its own
     * setting. It needs pageCore because of getBackgroundPoster(pageCore!!).
     */
    private fun initOptions() {
        val options = this.options ?: return
        // orZero() treats a missing initial time as 0, so only a positive initial time is marked
        // to take effect.
        if (options.initialTime.orZero() > 0f) {
            options.setInitialTimeWillWork()
        }
        setLoop(options.loop == true)
        setMuted(options.muted == true)
        if (!isFullScreen) {
            isDanmuActive = options.enableDanmu == true
        }
        setSourceWithLocalPath(
            options.title,
            options.getBackgroundPoster(pageCore!!),
            options.durationInMillSeconds
        )
        setAutoRotation(options.enableAutoRotation == true)
        applyOptions()
    }

    /**
     * Called from setPosterFromSource(), so the callbacks are hooked up only once a data source
     * has been set.
     */
    private fun registerListeners() {
        if (!listenersRegistered) {
            iPlayer.registerCallback(listeners)
            iPlayer.registerCallback(sizeChangedListeners)
            iPlayer.registerCallback(loadingListeners)
            iPlayer.registerCallback(completionListeners)
            iPlayer.registerCallback(infoListeners)
            iPlayer.registerCallback(seekListeners)
            iPlayer.registerCallback(preparedListeners)
            iPlayer.registerCallback(controlListeners)
            iPlayer.registerCallback(errorListeners)
            listenersRegistered = true
        }
    }

    /**
     * Only the activity pause and resume calls catch RemoteException, and they just print it; the
     * other IPlayer calls let it propagate.
     */
    override fun onActivityPause() {
        if (!VideoServerGate.isAvailable) return
        try {
            iPlayer.onActivityPause()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    override fun onActivityResume() {
        if (!VideoServerGate.isAvailable) return
        try {
            iPlayer.onActivityResume()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    override fun pause() {
        if (!VideoServerGate.isAvailable) return
        iPlayer.pause()
    }

    /**
     * Unbinds the view, empties every listener list, drops the cached references and releases
     * iPlayer. While the gate is closed, none of this happens.
     */
    override fun release() {
        if (!VideoServerGate.isAvailable) return
        videoPlayer?.unbind()
        listeners.stateChangedListeners.clear()
        sizeChangedListeners.sizeChangedListeners.clear()
        loadingListeners.loadingListeners.clear()
        completionListeners.completionListeners.clear()
        infoListeners.infoListeners.clear()
        preparedListeners.preparedListeners.clear()
        seekListeners.seekListeners.clear()
        controlListeners.controlListeners.clear()
        errorListeners.errorListeners.clear()
        pageCore = null
        options = null
        videoPlayer = null
        posterBitmap = null
        snapshot = null
        lastFrame = null
        iPlayer.release()
        // Cleared after iPlayer.release(), so the callbacks are registered again if the source is
        // set later.
        listenersRegistered = false
    }

    override fun reset() {
        if (!VideoServerGate.isAvailable) return
        iPlayer.reset()
    }

    override fun play() {
        if (!VideoServerGate.isAvailable) return
        iPlayer.start()
    }

    override fun requestBackgroundPlayback() {
        if (!VideoServerGate.isAvailable) return
        // Captured before the request, so loading listeners and a later attachVideoPlayer can show
        // this frame.
        snapshot = videoPlayer?.getRenderer()?.captureFrame()
        iPlayer.requestBackgroundPlayback()
    }

    override fun stop() {
        if (!VideoServerGate.isAvailable) return
        iPlayer.stop()
    }

    fun exitFullScreen() {
        // Throws ClassCastException if context is not an Activity; the other full-screen methods
        // below cast it the same way.
        VideoWindowManager.exitFullScreen(context as Activity)
    }

    fun dismissFullScreen() {
        VideoWindowManager.dismissFullScreen(context as Activity)
    }

    fun restoreFullScreen() {
        VideoWindowManager.restoreFullScreen(context as Activity)
    }

    fun updateFullScreen(flag: Boolean = true) {
        // Does nothing unless full screen was marked active.
        if (!isFullScreenActive) return
        VideoWindowManager.updateFullScreen(context as Activity, resolvePosition(), resolvePlayerId(), flag)
    }

    fun requestFullScreen(direction: Int = -1) {
        // Passes the full-screen position and id when in full screen, otherwise the live time and
        // id; a direction of -1 leaves the choice open.
        VideoWindowManager.requestFullScreen(context as Activity, resolvePosition(), resolvePlayerId(), direction)
    }

    fun clearVideoPlayer() {
        videoPlayer = null
    }

    fun updateCacheKey() {
        // Kotlin string concatenation writes "null" for a missing path or src, so the hash still
        // runs without a page or options.
        cacheKey = FileHashUtil.md5(pageCore?.path + options?.src)
    }

    /**
     * With isFull true in full screen it returns playerPosition; otherwise it returns the playback
     * time, which is -1 while the gate is closed.
     */
    fun resolvePosition(isFull: Boolean = true): Int =
        if (isFull && isFullScreen) playerPosition else getPlaybackTime()

    /**
     * Same choice as resolvePosition, between fullScreenPlayerId and the id reported by iPlayer.
     */
    fun resolvePlayerId(isFull: Boolean = true): String =
        if (isFull && isFullScreen) fullScreenPlayerId else getPlayerId()

    override fun setSurface(surface: Surface?) {
        if (!VideoServerGate.isAvailable) return
        FinAppTrace.d("PlayerContext", "setSurface surface=$surface")
        iPlayer.setSurface(surface)
    }

    override fun clearSurface(oldSurface: Surface?) {
        if (!VideoServerGate.isAvailable) return
        // The snapshot belongs to the surface being cleared, so it is dropped with it.
        snapshot = null
        iPlayer.clearSurface(oldSurface)
    }

    @Throws(RemoteException::class)
    override fun setPlaybackRate(rate: Float) {
        if (!VideoServerGate.isAvailable) return
        iPlayer.setPlaybackRate(rate)
    }

    override fun seekTo(position: Int) {
        if (!VideoServerGate.isAvailable) return
        // Seeking is skipped in states 0, 1, 2, 6 and -1; getPlayState() also returns -1 when the
        // gate is closed.
        if (getPlayState().oneOf(0, 1, 2, 6, -1)) {
            return
        }
        iPlayer.seekTo(position)
    }

    private fun seekSafely(position: Int) {
        // A position at or past the duration rewinds to the start. With a duration of 60000, a
        // position of 60000 seeks to 0 and 59000 seeks to 59000.
        if (position >= getVideoDuration()) {
            seekTo(0)
        } else {
            seekTo(position)
        }
    }

    override fun setLoop(loop: Boolean) {
        if (!VideoServerGate.isAvailable) return
        iPlayer.setLoop(loop)
    }

    /**
     * Moves toward playback according to the current state. State 2 returns at once, state 0 loads
     * the source and waits for prepared, states 5 and 7 play when autoplay is set, state 3 seeks
     * to the initial time and plays, and state 6 resets and runs again. Any other state does
     * nothing. The recursion ends only once reset() leaves a state other than 6.
     */
    fun applyOptions() {
        if (!VideoServerGate.isAvailable) return
        if (getPlayState() == 2) return
        val playerOptions = this.options ?: return
        val shouldAutoPlay = playerOptions.autoplay == true
        // Does nothing without autoplay. With it, it seeks to the initial time through seekSafely
        // (the callback returns true) and then starts playback.
        val innerPlay = {
            if (shouldAutoPlay) {
                playerOptions.getInitialTimeInMillSeconds { seekSafely(it); true }
                play()
            }
        }
        when {
            getPlayState() == 0 -> {
                // Once getSource hands over the resolved source, setting it and loading the poster
                // happen together, and a prepared listener is installed to run innerPlay.
                playerOptions.getSource(pageCore!!) { lazySrc ->
                    setPosterFromSource(lazySrc)
                    setPlayerListener(object : VideoServerCallback() {
                        override fun onPrepared() {
                            // Skips playback when the isActivityPaused flag (set through putFlag)
                            // is on and autoPauseIfOpenNative approves for the current options.
                            if (getFlag("isActivityPaused") && autoPauseIfOpenNative(options)) {
                                return
                            }
                            innerPlay()
                        }
                    })
                }
            }

            getPlayState().oneOf(5, 7) -> {
                if (shouldAutoPlay) {
                    play()
                }
            }

            getPlayState() == 3 -> {
                innerPlay()
            }

            getPlayState() == 6 -> {
                reset()
                applyOptions()
            }
        }
    }

    override fun setMuted(muted: Boolean) {
        if (!VideoServerGate.isAvailable) return
        iPlayer.setMuted(muted)
    }

    // Auto rotation is not handled by the player context.
    private fun setAutoRotation(enable: Boolean) {}

    /**
     * Starts playback whatever the autoplay setting is. States 0, 8 and -1 load the source and
     * retry, state 1 retries once prepared, state 3 seeks to the initial time and plays, states 5
     * and 7 play, and state 6 resets and retries. Since the gate check comes first, a -1 here
     * comes from iPlayer itself.
     */
    fun innerStartPlaying(context: Context) {
        if (!VideoServerGate.isAvailable) return
        val options = this.options ?: return
        when (getPlayState()) {
            0, 8, -1 -> {
                options.getSource(pageCore!!) { src ->
                    setPosterFromSource(src)
                    innerStartPlaying(context)
                }
            }

            1 -> {
                setPlayerListener(object : VideoServerCallback() {
                    override fun onPrepared() {
                        innerStartPlaying(context)
                    }
                })
            }

            3 -> {
                options.getInitialTimeInMillSeconds { seekSafely(it); true }
                play()
            }

            5, 7 -> {
                play()
            }

            6 -> {
                reset()
                innerStartPlaying(context)
            }
        }
    }

    /**
     * A null filePath becomes an empty path and a web URL passes through unchanged. Any other
     * value is resolved against the app config, which requires context to be a FinAppHomeActivity.
     */
    override fun setSourceWithLocalPath(src: String?, filePath: String?, currentTime: Int) {
        if (!VideoServerGate.isAvailable) return
        val path = if (filePath == null) {
            ""
        } else if (Patterns.WEB_URL.matcher(filePath).matches()) {
            filePath
        } else {
            (context as FinAppHomeActivity).appConfig.getLocalFileAbsolutePath(
                context,
                filePath
            )
        }
        iPlayer.setSourceWithLocalPath(src, path, currentTime)
    }

    override fun setPosterFromSource(src: String?) {
        if (!VideoServerGate.isAvailable) return
        // The data source is set and the callbacks registered before the poster load starts.
        iPlayer.setDataSource(src)
        registerListeners()
        // The poster arrives through this callback. The previous bitmap is recycled and cleared
        // before the listener hears of the new one, and then the new one is stored with its source
        // tag.
        loadPoster(src) { bmp, from ->
            posterBitmap?.recycle()
            posterBitmap = null
            posterListener?.onPosterLoaded(bmp, from)
            posterBitmap = bmp
            posterSource = from
        }
    }

    // Prefers the configured poster image; otherwise grabs the first frame of the source.
    private fun loadPoster(src: String?, callback: (Bitmap, String) -> Unit) {
        val playerOptions = options
        if (playerOptions != null) {
            val poster = playerOptions.poster
            if (!poster.isNullOrEmpty()) {
                // Without a page core, neither the configured poster nor a frame is loaded.
                val core = pageCore ?: return
                val loader = ImageLoader.get(core.context)
                loader.load(options!!.getPoster(core), object : BitmapCallback {
                    override fun onLoadSuccess(r: Bitmap) {
                        MainHandler.get().post { callback(r, "poster") }
                    }

                    // A failed image load delivers no poster at all.
                    override fun onLoadFailure() {}
                })
                return
            }
        }
        if (src == null) return
        // The frame is extracted on a background task bound to the activity, which must be a
        // BaseActivity.
        doAsync {
            val retriever = MediaMetadataRetriever()
            try {
                if (Patterns.WEB_URL.matcher(src).matches()) {
                    // Web URLs use the overload that takes a header map, here empty; local paths
                    // use the plain path overload.
                    retriever.setDataSource(src, emptyMap())
                } else {
                    retriever.setDataSource(src)
                }
                retriever.getFrameAtTime(0L)
            } finally {
                // Closes the retriever whether or not frame extraction threw.
                retriever.closeCompat()
            }
        }.onSuccess {
            // A null frame ends here without calling the callback.
            callback(it ?: return@onSuccess, "frame")
        }.onError {
            it.printStackTrace()
        }.bindTo(context as BaseActivity).start()
    }

    /**
     * Passing null detaches the current listener. A non-null listener immediately gets the cached
     * poster and its source tag if one is already loaded.
     */
    fun setPosterListener(listener: PosterListener?) {
        posterListener = listener
        val bitmap = posterBitmap
        if (bitmap != null && listener != null) {
            listener.onPosterLoaded(bitmap, posterSource)
        }
    }

    override fun getPlayState(): Int {
        // The fallback values for a closed gate are -1 for the state and time, 0 for width,
        // height, buffered position and duration, and 1 for the video duration.
        if (!VideoServerGate.isAvailable) return -1
        return iPlayer.getPlayState()
    }

    override fun getVideoWidth(): Int {
        if (!VideoServerGate.isAvailable) return 0
        return iPlayer.getVideoWidth()
    }

    override fun getVideoDuration(): Int {
        // This fallback returns 1, not 0, unlike getDuration() below.
        if (!VideoServerGate.isAvailable) return 1
        return iPlayer.getVideoDuration()
    }

    override fun getVideoHeight(): Int {
        if (!VideoServerGate.isAvailable) return 0
        return iPlayer.getVideoHeight()
    }

    override fun getPosition(): Int = getPlaybackTime()

    override fun enterFullScreen() = requestFullScreen()

    override fun getBufferedPosition(): Int {
        if (!VideoServerGate.isAvailable) return 0
        return iPlayer.getBufferedPosition()
    }

    override fun getPlayerId(): String {
        if (!VideoServerGate.isAvailable) return ""
        return iPlayer.playerId
    }

    override fun getDuration(): Int {
        if (!VideoServerGate.isAvailable) return 0
        return iPlayer.getDuration()
    }

    override fun getPlaybackTime(): Int {
        if (!VideoServerGate.isAvailable) return -1
        return iPlayer.getPlaybackTime()
    }

    override fun getTag(): String {
        if (!VideoServerGate.isAvailable) return ""
        return iPlayer.tag
    }

    override fun isMuted(): Boolean {
        if (!VideoServerGate.isAvailable) return false
        return iPlayer.isMuted()
    }

    fun isFullScreenShown(): Boolean {
        // Asks the window manager using the full-screen position and id when in full screen.
        return VideoWindowManager.isFullScreen(
            resolvePosition(),
            resolvePlayerId()
        )
    }

    override fun isPrepared(): Boolean {
        if (!VideoServerGate.isAvailable) return false
        return iPlayer.isPrepared()
    }

    fun isActivityFullScreen(): Boolean {
        return VideoWindowManager.isFullScreen(context as Activity)
    }

    override fun isPlaying(): Boolean {
        if (!VideoServerGate.isAvailable) return false
        return iPlayer.isPlaying()
    }

    override fun isReady(): Boolean {
        if (!VideoServerGate.isAvailable) return false
        return iPlayer.isReady()
    }

    override fun setPlayerListener(listener: VideoPlayerListener?) {
        if (!VideoServerGate.isAvailable) return
        iPlayer.setPlayerListener(listener)
    }

    override fun notifyError(message: String?) {
        errorListeners.errorListeners dispatch {
            // Reported with what and extra both set to -1, and a null message becomes empty text.
            it.onVideoError(this, -1, -1, message ?: "")
        }
    }

    /**
     * Posts one runnable that walks the list on the main thread through forEachSafely. The list is
     * read when the runnable runs, not when it is posted.
     */
    private infix fun <T> List<T>.dispatch(action: (T) -> Unit) {
        MainHandler.get().post { forEachSafely(action) }
    }

    /**
     * Throws IllegalArgumentException when the options name a different player id. It stores the
     * page core and options, adds the lifecycle listener and the six page event senders, applies
     * the options, and binds the view. initOptions needs pageCore, and attachVideoPlayer needs
     * both pageCore and options, so this order matters.
     */
    fun setup(pageCore: PageCore, videoPlayer: VideoPlayerView, options: PlayerOptions) {
        if (resolvePlayerId() != options.videoPlayerId) {
            throw IllegalArgumentException(
                "No my(playerId=${getPlayerId()}) PlayerOptions(playerId=${options.videoPlayerId})"
            )
        }
        this.pageCore = pageCore
        this.options = options
        (context.asActivity() as FinAppHomeActivity).lifecycleRegistry.addListener(lifecycleListener)
        // The state and time senders are called at once with the current values as they are added.
        addListener(VideoStateSender(pageCore))
        addListener(VideoTimeUpdateSender(pageCore))
        addListener(VideoProgressSender(pageCore))
        addListener(VideoErrorSender(pageCore))
        addListener(VideoWaitingSender(pageCore))
        addListener(VideoSeekSender(pageCore))
        initOptions()
        attachVideoPlayer(videoPlayer)
    }

    /**
     * Moves every CoverView child of the previous view onto the new one, resetting top and left
     * margins to 0. The covers are collected first and moved afterward, because removing children
     * while indexing through them would skip some.
     */
    private fun migrateCoverViews(newVideoPlayer: VideoPlayerView) {
        val oldPlayer = videoPlayer ?: return
        val coverViews = ArrayList<View>()
        for (i in 0 until oldPlayer.childCount) {
            val child = oldPlayer.getChildAt(i)
            if (child is CoverView) {
                coverViews.add(child)
            }
        }
        for (cover in coverViews) {
            oldPlayer.removeView(cover)
            val params = cover.layoutParams
            if (params is ViewGroup.MarginLayoutParams) {
                params.topMargin = 0
                params.leftMargin = 0
            }
            newVideoPlayer.addView(cover, params)
        }
    }

    /**
     * Moves playback from the current view, if any, onto subPlayer and works out which bitmap the
     * new view shows until frames arrive.
     */
    fun attachVideoPlayer(subPlayer: VideoPlayerView) {
        migrateCoverViews(subPlayer)

        var tmp: Bitmap?
        val fl = videoPlayer
        if (fl != null) {
            // unbind() returns a bitmap from the old view, which becomes the candidate frame.
            tmp = fl.unbind()
            // The old view stops receiving poster updates and control-bar toggles.
            setPosterListener(null)
            fl.getHost().setOnControlBarsToggleListener(null)
            if (isReady()) {
                // If the cached frame was stored for the same playback time, that bitmap is
                // reused. Otherwise the bitmap just returned by unbind() is cached under the
                // current time.
                val frame = lastFrame
                if (frame != null) {
                    if (frame.first == getPlaybackTime()) {
                        tmp = lastFrame!!.second
                    } else {
                        lastFrame = Pair(getPlaybackTime(), tmp)
                    }
                } else {
                    lastFrame = Pair(getPlaybackTime(), tmp)
                }
            } else {
                // A player that is not ready has no frame worth carrying over.
                tmp = null
            }
        } else {
            tmp = null
        }
        val position = resolvePosition()
        val pid = resolvePlayerId()
        // A prepared player shows the background snapshot, even if it is null. A player that is
        // not ready shows nothing.
        if (isPrepared()) {
            tmp = snapshot
        } else if (!isReady()) {
            tmp = null
        }
        subPlayer.bind(position, pid, tmp)
        // The surface is handed to iPlayer only while the player is not prepared. A ready player
        // seeks to its current time to redraw the frame, and the surface is remembered for later
        // clearing.
        subPlayer.setOnSurfaceAvailable { newSurface ->
            if (!isPrepared()) {
                setSurface(newSurface)
            }
            if (isReady()) {
                seekTo(getPlaybackTime())
            }
            surface = newSurface
        }
        subPlayer.getHost().setOnControlBarsToggleListener(VideoControlsSender(pageCore!!))
        setPlayerListener(subPlayer.getHost())
        val renderer = subPlayer.getRenderer()
        // The renderer gets the video size (0 x 0 while the gate is closed) and the fit mode from
        // options, which must be set.
        renderer.setVideoSize(getVideoWidth(), getVideoHeight())
        renderer.setObjectFitMode(options!!.fitMode)
        subPlayer.setDanmuEnable(isDanmuActive)
        // Assigned only after binding, so migrateCoverViews and the old-view branch above still
        // see the previous view.
        videoPlayer = subPlayer

        // Seeks to the current time once more after the view is stored, when the player is ready.
        if (isReady()) {
            seekTo(getPlaybackTime())
        }
    }

    fun updateOptions(options: PlayerOptions, onComplete: () -> Unit) {
        // onComplete runs only when current options exist, because mergeOptions returns early
        // otherwise.
        mergeOptions(
            options,
            { name, value -> dispatchOptionsValueChanged(name, value) },
            { _, optionsAfterMerge ->
                videoPlayer?.getHost()?.updateOptions(optionsAfterMerge)
                onComplete()
            }
        )
    }

    // Copies every non-final field that is set and differs into the current options, reporting each change.
    private fun mergeOptions(
        newOptions: PlayerOptions,
        onValueChanged: (String, Any) -> Unit,
        onMerged: ((Int, PlayerOptions) -> Unit)?
    ) {
        val current = options ?: return
        var changedCount = 0
        // Reflection over the declared fields of PlayerOptions. A null new value is never copied,
        // so merging cannot clear a field, and the changed count is handed to onMerged.
        for (field in PlayerOptions::class.java.declaredFields) {
            if (!Modifier.isFinal(field.modifiers)) {
                field.isAccessible = true
                val newValue = field.get(newOptions)
                val oldValue = field.get(current)
                if (newValue != null && newValue != oldValue) {
                    field.set(current, newValue)
                    onValueChanged(field.name, newValue)
                    changedCount++
                }
                // Restores the field's accessibility after each copy.
                field.isAccessible = false
            }
        }
        onMerged?.invoke(changedCount, current)
    }

    /**
     * Reacts to one merged field by name; names without a branch are ignored. The casts throw
     * ClassCastException if a field holds a different type.
     */
    private fun dispatchOptionsValueChanged(name: String, value: Any?) {
        FinAppTrace.d("PlayerContext", "dispatchOptionsValueChanged(name=$name, value=$value)")
        when (name) {
            "duration" -> Unit
            "objectFit" -> videoPlayer?.getRenderer()?.setObjectFitMode(value as String)
            "enableDanmu" -> {
                val enable = value as Boolean
                videoPlayer?.setDanmuEnable(enable)
            }
            "controls" -> videoPlayer?.getHost()?.updateControls()
            "showCenterPlayBtn" -> videoPlayer?.getHost()?.updateControls()
            "src" -> {
                // A new source stops playback and runs applyOptions again against the updated
                // options.
                stop()
                applyOptions()
            }
            "loop" -> setLoop(value as Boolean)
            "muted" -> setMuted(value as Boolean)
            "enablePlayGesture" -> Unit
            "position" -> {
                val position = value as Position
                // Skipped for the view tagged FullscreenPlayer. Otherwise each dp value is
                // converted to pixels and a missing value becomes 0.
                if (videoPlayer?.tag != "FullscreenPlayer") {
                    val params = videoPlayer?.layoutParams as? FrameLayout.LayoutParams
                    if (params != null) {
                        params.width = position.width?.let(context::dp2pixels).orZero()
                        params.height = position.height?.let(context::dp2pixels).orZero()
                        params.leftMargin = position.left?.let(context::dp2pixels).orZero()
                        params.topMargin = position.top?.let(context::dp2pixels).orZero()
                    }
                    videoPlayer?.requestLayout()
                }
            }
            "initialTime" -> {
                // The initial time is marked to take effect only in states 0 to 3.
                if (getPlayState().oneOf(0, 1, 2, 3)) {
                    options?.setInitialTimeWillWork()
                }
            }
            "autoplay" -> {
                // Only true starts playback; false leaves the current playback as it is.
                if (value as Boolean) {
                    innerStartPlaying(context)
                }
            }
            "backgroundPoster" -> {
                // The new value is used as the file path, while the title and duration come from
                // the current options.
                val poster = value.toString()
                val playerOptions = options
                if (playerOptions != null) {
                    setSourceWithLocalPath(playerOptions.title, poster, playerOptions.durationInMillSeconds)
                }
            }
            "enableAutoRotation" -> setAutoRotation(value as Boolean)
        }
    }

    /**
     * Runs one command named by "type"; getString throws JSONException when it is missing, and
     * unknown types are ignored.
     */
    fun operate(json: JSONObject) {
        when (json.getString("type")) {
            "requestBackgroundPlayback" -> requestBackgroundPlayback()
            "exitFullScreen" -> exitFullScreen()
            "sendDanmu" -> {
                val text = json.getString("text")
                val color = json.getString("color")
                videoPlayer?.sendDanmu(text, color)
            }
            "play" -> innerStartPlaying(context)
            "seek" -> {
                // Only in states 3 to 7. Seconds are converted to milliseconds and sent directly
                // to iPlayer, bypassing the gate check and seekTo's state filter; a position of 12
                // seeks to 12000.
                if (getPlayState() in 3..7) {
                    val position = json.getInt("position")
                    iPlayer.seekTo(position * 1000)
                }
            }
            "stop" -> {
                if (getPlayState() != -1) {
                    stop()
                }
            }
            "exitBackgroundPlayback" -> clearSurface(surface)
            "pause" -> {
                if (getPlayState() == 4) {
                    pause()
                }
            }
            "requestFullScreen" -> {
                // For example, a 1920x1080 video gets direction 90, a 720x1280 video gets 0, and
                // an unknown size of 0x0 gets 90.
                var direction = json.optInt("direction", -1)
                if (direction == -1) {
                    // Landscape when the size is unknown or the video is wider than tall
                    direction = if (getVideoWidth() == 0 && getVideoHeight() == 0 ||
                        getVideoWidth() > getVideoHeight()
                    ) 90 else 0
                }
                requestFullScreen(direction)
            }
            "playbackRate" -> setPlaybackRate(json.getDouble("rate").toFloat())
        }
    }

    /**
     * Shares the extras bundle with isLocking and isDanmuActive, so these keys can overwrite each
     * other.
     */
    fun putFlag(key: String?, value: Boolean) {
        extras.putBoolean(key, value)
    }

    fun getFlag(key: String?): Boolean {
        return extras.getBoolean(key)
    }

    /**
     * Does nothing when no view is bound.
     */
    fun takeSnapshot(callback: (Bitmap?, File?, Uri?, Int, Int, Boolean) -> Unit) {
        videoPlayer?.takeSnapshot(callback)
    }

    /**
     * The registration methods ignore duplicates. The state, time and loading variants also call
     * the new listener once with the current values, on the caller's thread rather than through
     * the main handler.
     */
    override fun addListener(listener: VideoPlayer.VideoWaitingListener) {
        if (!VideoServerGate.isAvailable) return
        addIfAbsent(listener, infoListeners.infoListeners)
    }

    override fun addListener(listener: VideoPlayer.VideoProgressListener) {
        if (!VideoServerGate.isAvailable) return
        addIfAbsent(listener, seekListeners.seekListeners)
    }

    override fun addListener(listener: VideoPlayer.VideoSeekListener) {
        if (!VideoServerGate.isAvailable) return
        addIfAbsent(listener, preparedListeners.preparedListeners)
    }

    override fun addListener(listener: VideoPlayer.VideoErrorListener) {
        if (!VideoServerGate.isAvailable) return
        addIfAbsent(listener, errorListeners.errorListeners)
    }

    override fun addListener(callback: VideoPlayer.VideoStateListener) {
        if (!VideoServerGate.isAvailable) return
        addIfAbsent(callback, listeners.stateChangedListeners)
        callback.onStateChanged(this, getPlayState())
    }

    override fun addListener(callback: VideoPlayer.VideoTimeListener) {
        if (!VideoServerGate.isAvailable) return
        addIfAbsent(callback, sizeChangedListeners.sizeChangedListeners)
        callback.onTimeUpdate(this, getPlaybackTime(), getVideoDuration())
    }

    override fun addListener(listener: VideoPlayer.VideoLoadingListener) {
        if (!VideoServerGate.isAvailable) return
        addIfAbsent(listener, loadingListeners.loadingListeners)
        // The loading state reported at registration is isPrepared(), together with the current
        // snapshot.
        listener.onLoadingChanged(this, isPrepared(), snapshot)
    }

    /**
     * Removal methods are skipped while the gate is closed, and a listener not in the list is
     * ignored.
     */
    override fun removeListener(listener: VideoPlayer.VideoWaitingListener) {
        if (!VideoServerGate.isAvailable) return
        removeIfPresent(listener, infoListeners.infoListeners)
    }

    override fun removeListener(listener: VideoPlayer.VideoProgressListener) {
        if (!VideoServerGate.isAvailable) return
        removeIfPresent(listener, seekListeners.seekListeners)
    }

    override fun removeListener(listener: VideoPlayer.VideoErrorListener) {
        if (!VideoServerGate.isAvailable) return
        removeIfPresent(listener, errorListeners.errorListeners)
    }

    override fun removeListener(callback: VideoPlayer.VideoStateListener) {
        if (!VideoServerGate.isAvailable) return
        removeIfPresent(callback, listeners.stateChangedListeners)
    }

    override fun removeListener(callback: VideoPlayer.VideoTimeListener) {
        if (!VideoServerGate.isAvailable) return
        removeIfPresent(callback, sizeChangedListeners.sizeChangedListeners)
    }

    override fun removeListener(listener: VideoPlayer.VideoLoadingListener) {
        if (!VideoServerGate.isAvailable) return
        removeIfPresent(listener, loadingListeners.loadingListeners)
    }

    /**
     * Ignores null, and duplicates by equals(), so a listener is never notified twice for one
     * event.
     */
    private fun <T> addIfAbsent(listener: T, list: MutableList<T>) {
        if (listener != null) {
            if (list.contains(listener)) {
                return
            }
            list.add(listener)
        }
    }

    private fun <T> removeIfPresent(listener: T, list: MutableList<T>) {
        if (listener != null && list.contains(listener)) {
            list.remove(listener)
        }
    }

    /**
     * from is "poster" when the image came from the options poster, and "frame" when it was
     * extracted from the video.
     */
    interface PosterListener {
        fun onPosterLoaded(bitmap: Bitmap, from: String)
    }
}

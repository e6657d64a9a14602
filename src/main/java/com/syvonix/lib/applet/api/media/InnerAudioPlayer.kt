/*
 * Plays one audio source through an Android MediaPlayer and reports its lifecycle through the
 * activity's notifyServiceSubscribeHandler as onInnerAudio messages tagged with this player's id.
 * The constructor installs listeners and, if src is non-empty, starts async preparation;
 * onPrepared then seeks to startTime and starts playback when autoplay is requested and pause was
 * not called meanwhile. Flags such as prepared, started, paused, stopped, completed and errored
 * let play either resume the same source or reset and re-prepare. While playing, a 200 ms ticker
 * on the main handler emits time updates, and each update checks the optional stopTime against
 * StopListener. After destroy, play, pause, stop and seekTo return early.
 */
package com.syvonix.lib.applet.api.media

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Build

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.MainHandler

import org.json.JSONObject

class InnerAudioPlayer(
        private val activity: FinAppHomeActivity,
        private val id: String,
        private var src: String,
        private var startTime: Double,
        private var autoplay: Boolean,
        private var autoPlayPending: Boolean,
        private var looping: Boolean,
        private var volume: Float,
        private var playbackRate: Float,
        private var stopTime: Long?,
        private var listener: StopListener?
) {
    /**
     * Owned by this instance for its whole life; it is reset when a new source is loaded or on
     * stop, and released only by destroy.
     */
    private val mediaPlayer = MediaPlayer()

    /**
     * prepared gates start in play; paused keeps onPrepared from autostarting; stopped, completed
     * and errored force play to re-prepare even for the same src.
     */
    private var prepared = false
    private var started = false
    private var paused = false
    private var stopped = false
    private var destroyed = false
    /**
     * Last buffering percentage, 0 to 100, used only to derive the buffered seconds in time
     * updates.
     */
    private var bufferedPercent = 0
    private var completed = false
    private var errored = false
    /**
     * Non-null only between startProgressTicker and stopProgressTicker; the runnable reposts
     * itself through this field, so clearing it ends the loop.
     */
    private var progressTicker: Runnable? = null

    init {
        initMediaPlayer()
    }


    /**
     * Any exception here, for example from setDataSource, is only printed; the player stays
     * unprepared and no onError event is sent.
     */
    private fun initMediaPlayer() {
        try {
            // API 21 and above use AudioAttributes with the legacy music stream; older versions
            // set the stream type directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaPlayer.setAudioAttributes(AudioAttributes.Builder()
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .build())
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
            }

            mediaPlayer.setOnInfoListener(object : MediaPlayer.OnInfoListener {
                override fun onInfo(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                    FinAppTrace.d("InnerAudioContext", "onInfo $mp, $what, $extra")
                    when (what) {
                        MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                            emitWaiting()
                        }
                    }

                    // Returning true marks the info as handled; only buffering start is acted on,
                    // as an onWaiting event.
                    return true
                }
            })

            mediaPlayer.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                override fun onPrepared(mp: MediaPlayer?) {
                    FinAppTrace.d("InnerAudioContext", "OnPrepared $mp")
                    prepared = true
                    // A time update right after preparation reports the first known duration
                    // before onCanplay.
                    emitTimeUpdate()
                    emitCanplay()
                    if (startTime > 0) {
                        seekTo(startTime)
                    }
                    // Either flag starts playback here, so a play call made before preparation
                    // finished still takes effect once the source is ready.
                    if (autoplay || autoPlayPending) {
                        // 暂停后不能执行开始播放
                        if (!paused) {
                            start()
                        }
                    }
                }
            })

            mediaPlayer.setOnBufferingUpdateListener(object : MediaPlayer.OnBufferingUpdateListener {
                override fun onBufferingUpdate(mp: MediaPlayer?, percent: Int) {
                    FinAppTrace.d("InnerAudioContext", "OnBufferingUpdate $mp, $percent")
                    // 更新百分比并且在变动的时候发送回调
                    if (bufferedPercent != percent) {
                        bufferedPercent = percent
                        emitTimeUpdate()
                    }
                }
            })

            mediaPlayer.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                override fun onCompletion(mp: MediaPlayer?) {
                    FinAppTrace.d("InnerAudioContext", "onCompletion $mp")
                    // completed makes the next play reload the source instead of resuming it.
                    completed = true
                    stopProgressTicker()
                    emitEnded()
                }
            })

            mediaPlayer.setOnSeekCompleteListener(object : MediaPlayer.OnSeekCompleteListener {
                override fun onSeekComplete(mp: MediaPlayer?) {
                    FinAppTrace.d("InnerAudioContext", "onSeekComplete $mp")
                    emitSeeked()
                }
            })

            mediaPlayer.setOnErrorListener(object : MediaPlayer.OnErrorListener {
                override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                    FinAppTrace.e("InnerAudioContext", "onError $mp, $what, $extra")
                    // Cleared again by start; until then play treats the player as failed and
                    // re-prepares.
                    errored = true
                    stopProgressTicker()
                    // extra 优先，其次 what
                    when (extra) {
                        MediaPlayer.MEDIA_ERROR_TIMED_OUT -> {
                            emitError(10001, "MEDIA_ERROR_TIMED_OUT")
                        }
                        MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> {
                            emitError(10004, "MEDIA_ERROR_UNSUPPORTED")
                        }
                        MediaPlayer.MEDIA_ERROR_MALFORMED -> {
                            emitError(10004, "MEDIA_ERROR_MALFORMED")
                        }
                        MediaPlayer.MEDIA_ERROR_IO -> {
                            emitError(10003, "MEDIA_ERROR_IO")
                        }
                        else -> {
                            when (what) {
                                MediaPlayer.MEDIA_ERROR_UNKNOWN -> {
                                    emitError(-1, "MEDIA_ERROR_UNKNOWN")
                                }
                                MediaPlayer.MEDIA_ERROR_SERVER_DIED -> {
                                    emitError(10001, "MEDIA_ERROR_SERVER_DIED")
                                }
                                else -> {
                                    emitError(-1, "ERROR_UNKNOWN")
                                }
                            }
                        }
                    }
                    // Returning true tells MediaPlayer the error was handled, so the completion
                    // listener is not invoked and no onEnded follows a failure.
                    return true
                }
            })

            mediaPlayer.isLooping = looping
            mediaPlayer.setVolume(volume, volume)
            // An empty src leaves the player idle; a later play with a real src goes through the
            // reload branch because the src differs.
            if (src.isNotEmpty()) {
                mediaPlayer.setDataSource(src)
                mediaPlayer.prepareAsync()
                emitWaiting()
                // Playback speed needs API 23; on older devices playbackRate is stored but not
                // applied.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mediaPlayer.playbackParams = PlaybackParams().setSpeed(playbackRate)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun emitCanplay() {
        emit("onCanplay")
    }

    private fun emitEnded() {
        emit("onEnded")
    }

    private fun emitPause() {
        emit("onPause")
    }

    private fun emitPlay() {
        emit("onPlay")
    }

    private fun emitSeeked() {
        emit("onSeeked")
    }

    private fun emitSeeking() {
        emit("onSeeking")
    }

    private fun emitStop() {
        emit("onStop")
    }

    private fun emitWaiting() {
        emit("onWaiting")
    }

    /**
     * Example: duration 120000 ms, position 30500 ms and bufferedPercent 25 give duration 120.0,
     * currentTime 30.5 and buffered 30.0 seconds. Negative values from the player, such as an
     * unknown duration, are clamped to 0 first.
     */
    private fun emitTimeUpdate() {
        var duration = mediaPlayer.duration
        if (duration < 0) {
            duration = 0
        }
        val durationSec = duration / 1000f
        var currentTime = mediaPlayer.currentPosition
        if (currentTime < 0) {
            currentTime = 0
        }
        val currentTimeSec = currentTime / 1000f
        val data = JSONObject()
        data.put("duration", durationSec)
        data.put("currentTime", currentTimeSec)
        data.put("paused", !mediaPlayer.isPlaying)
        // 百分比转化为秒数
        data.put("buffered", (bufferedPercent / 100f) * durationSec)

        emit("onTimeUpdate", data)
        // stopTime is compared with the position in seconds, and the listener is called on every
        // update at or past it, not only the first.
        if (stopTime != null) {
            if (currentTimeSec >= stopTime!!) {
                listener?.onReached()
            }
        }
    }

    /**
     * The ticker is stopped before the guard, so a repeated pause still halts updates. paused is
     * set even when nothing is playing yet, which keeps onPrepared from autostarting.
     */
    fun pause() {
        stopProgressTicker()
        if (paused || stopped || destroyed) return
        paused = true
        try {
            if (mediaPlayer.isPlaying) {
                FinAppTrace.d("InnerAudioContext", "pause")
                try {
                    mediaPlayer.pause()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                emitPause()
                emitTimeUpdate()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Playback is stopped and events are sent only if playback ever started. The reset afterwards
     * runs either way and returns the player to idle, so the next play must set the source and
     * prepare again, which the stopped flag forces.
     */
    fun stop() {
        stopProgressTicker()
        if (stopped || destroyed) return
        stopped = true
        try {
            if (started) {
                FinAppTrace.d("InnerAudioContext", "stop")
                try {
                    mediaPlayer.stop()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                emitStop()
                emitTimeUpdate()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // 释放就需要重新设置了
        mediaPlayer.reset()
    }

    fun getPlayerId(): String {
        return id
    }

    /**
     * The arguments overwrite the stored settings first, so an onPrepared still pending uses the
     * new autoplay, startTime and stopTime values.
     */
    fun play(src: String, autoplay: Boolean, autoPlayPending: Boolean, startTime: Double, looping: Boolean, volume: Float, playbackRate: Float, stopTime: Long?) {
        try {
            if (destroyed) {
                FinAppTrace.d("InnerAudioContext", "play $destroyed")
                return
            }
            val srcOld = this.src
            this.autoplay = autoplay
            this.autoPlayPending = autoPlayPending
            this.src = src
            this.startTime = startTime
            this.looping = looping
            this.volume = volume
            this.playbackRate = playbackRate
            this.stopTime = stopTime

            // Resume path: the same source is still loaded and has not ended or failed. If it is
            // not prepared yet, nothing starts here and onPrepared picks up the autoplay flags
            // instead.
            if (src == srcOld && !stopped && !completed && !errored) {
                paused = false
                if ((autoplay || autoPlayPending) && prepared) {
                    FinAppTrace.d("InnerAudioContext", "play")
                    start()
                }
            } else {
                if (stopped) {
                    FinAppTrace.d("InnerAudioContext", "play, previous state:stopped")
                } else if (completed) {
                    FinAppTrace.d("InnerAudioContext", "play, previous state:completion)")
                } else if (errored) {
                    FinAppTrace.d("InnerAudioContext", "play, previous state:error")
                } else {
                    FinAppTrace.d("InnerAudioContext", "play（change src）")
                }
                // state change
                resetState()
                mediaPlayer.reset()
                mediaPlayer.setDataSource(src)
                mediaPlayer.prepareAsync()
                emitWaiting()
            }
            // Looping, volume and speed are reapplied on both paths, so a resumed player picks up
            // changed values too.
            mediaPlayer.also {
                it.isLooping = looping
                it.setVolume(volume, volume)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    it.playbackParams = PlaybackParams().setSpeed(playbackRate)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            errored = true
            emitError(-1, "ERROR_UNKNOWN")
        }
    }

    /**
     * The position is in seconds and is converted to milliseconds, so 12.345 becomes 12345.
     * onSeeking is emitted now, and onSeeked follows when the player reports the seek complete.
     */
    fun seekTo(position: Double) {
        if (stopped || destroyed) return
        FinAppTrace.d("InnerAudioContext", "seekTo ${position}s")
        try {
            mediaPlayer.seekTo(((position * 1000).toInt()))
            emitSeeking()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * destroyed is set before release so play, pause, stop and seekTo return early afterwards; an
     * exception from stop is printed and release still runs.
     */
    fun destroy() {
        FinAppTrace.d("InnerAudioContext", "destroy")
        stopProgressTicker()
        destroyed = true
        try {
            mediaPlayer.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mediaPlayer.release()
    }

    private fun emitError(errCode: Int, errMsg: String) {
        emit("onError", JSONObject()
                .put("errCode", errCode)
                .put("errMsg", errMsg)
        )
    }

    /**
     * Every event goes out under the single onInnerAudio name, with method set to the event,
     * optional data and innerAudioContextId so the receiver can tell players apart. Example:
     * emitPause sends {"method":"onPause","innerAudioContextId":id}.
     */
    private fun emit(event: String, data: JSONObject? = null) {
        val jsonObject = JSONObject()
        jsonObject.put("method", event)
        if (data != null) {
            jsonObject.put("data", data)
        }
        jsonObject.put("innerAudioContextId", id)
        val params = jsonObject.toString()
        FinAppTrace.d("InnerAudioContext", "onInnerAudio method:$event params:$params")
        activity.notifyServiceSubscribeHandler("onInnerAudio", params, 0)
    }

    /**
     * Does nothing when already playing, so repeated calls neither re-emit onPlay nor restart the
     * ticker.
     */
    private fun start() {
        try {
            if (!mediaPlayer.isPlaying) {
                FinAppTrace.d("InnerAudioContext", "start")
                mediaPlayer.start()
                started = true
                // 重新开始了，即可再设置错误
                errored = false
                emitPlay()
                startProgressTicker()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * destroyed is left untouched, so a destroyed player never comes back through play.
     */
    private fun resetState() {
        started = false
        paused = false
        stopped = false
        completed = false
        errored = false
        bufferedPercent = 0
        prepared = false
    }

    /**
     * stopProgressTicker clears the field first, so a fresh runnable is always built; any pending
     * old one is removed and can no longer repost. The first tick runs 200 ms after start.
     */
    private fun startProgressTicker() {
        stopProgressTicker()
        if (progressTicker == null) {
            progressTicker = object : Runnable {
                override fun run() {
                    if (mediaPlayer.isPlaying) {
                        emitTimeUpdate()
                    }
                    progressTicker?.let { MainHandler.get().postDelayed(it, 200) }
                }
            }
        }
        progressTicker?.let { MainHandler.get().postDelayed(it, 200) }
    }

    private fun stopProgressTicker() {
        progressTicker?.let { MainHandler.get().removeCallbacks(it) }
        progressTicker = null
    }

    /**
     * Called from time updates once the position reaches stopTime; it may be called more than
     * once.
     */
    interface StopListener {
        fun onReached()
    }
}

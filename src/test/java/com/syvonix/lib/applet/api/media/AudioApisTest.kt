/*
 * Runs innerAudio and voice playback calls through a running applet and checks the player states
 * and the scripts sent to the page. Every MediaPlayer the SDK creates lands in `players` through
 * the create listener, in creation order, so tests index players by when they were made.
 * RecordingWebView keeps each script sent to the page. audio() pulls the call's answer from those
 * scripts, and events() pulls the onInnerAudio methods. Time moves only when run() advances the
 * main looper. media() must register a file's MediaInfo under its resolved local path before the
 * SDK opens it.
 */
package com.syvonix.lib.applet.api.media

import android.media.MediaPlayer
import android.os.Looper
import com.syvonix.lib.applet.Harness
import com.syvonix.lib.applet.api.RunningApplet
import com.syvonix.lib.applet.request.RecordingWebView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** InnerAudioContext and voice playback through the running applet; the shadow player stands for the device's. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class AudioApisTest {

    private val applet = RunningApplet()
    private val activity = applet.activity
    /**
     * Shadows of the players, in the order the SDK created them; players[1] is the second one
     * made.
     */
    private val players = ArrayList<ShadowMediaPlayer>()

    init {
        // The shadow player calls this listener for each new MediaPlayer.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        // The recorded scripts are reached statically, so earlier tests' scripts are cleared
        // before audio() and events() search them.
        RecordingWebView.scripts.clear()
    }

    @After
    fun stop() = applet.stop()

    /** A file the applet names by [url], known to the shadow player as [ms] long. */
    private fun media(url: String, ms: Int): MediaInfo {
        // Resolves the applet URL to the same local path the SDK opens, since the shadow player
        // looks up media info by data source.
        val path = activity.getAppConfig().getLocalFileAbsolutePath(activity, url)
        // MediaInfo takes the duration and a 100 ms preparation delay. A run of 200 ms therefore
        // covers preparation, and a song of 3000 ms ends within 3500 ms.
        return MediaInfo(ms, 100).also { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), it) }
    }

    private fun run(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Calls innerAudio; its answer's errMsg, which may come before the events the call starts. */
    private fun audio(method: String, data: String = "{}"): String {
        // Every call uses context id "a1", so each test works one audio context at a time, and
        // callback id 7.
        Harness.serviceBridge(activity).invoke("innerAudio", """{"method":"$method","innerAudioContextId":"a1","data":$data}""", "7")
        applet.idle()
        // The latest script calling back id 7 is this call's answer.
        val answer = RecordingWebView.scripts.last { it.contains("invokeCallbackHandler(7,") }
        // Removes the handler prefix and the closing parenthesis, leaving the JSON argument.
        return JSONObject(answer.substringAfter("invokeCallbackHandler(7,").removeSuffix(")")).getString("errMsg")
    }

    /** The onInnerAudio methods sent since the last look. */
    private fun events(): List<String> = RecordingWebView.scripts.filter { it.contains("subscribeHandler('onInnerAudio',") }
        .map { JSONObject(it.substringAfter("'onInnerAudio',").substringBeforeLast(",")) }
        .also { RecordingWebView.scripts.clear() }
        .map { it.getString("method") }.filter { it != "onTimeUpdate" }

    @Test
    fun innerAudioContextPlaysWithItsEvents() {
        media("finfile://usr/song.mp3", 3000)
        assertEquals("innerAudio:ok", audio("create", """{"src":"finfile://usr/song.mp3","autoplay":true}"""))
        // 200 ms passes the 100 ms preparation delay.
        run(200)
        assertEquals(listOf("onWaiting", "onCanplay", "onPlay"), events())
        // single() also checks that autoplay made exactly one player.
        val player = players.single()
        assertEquals(State.STARTED, player.state)

        audio("pause")
        assertEquals(listOf("onPause"), events())
        audio("seek", """{"position":1.5}""")
        run(10)
        assertEquals(listOf("onSeeking", "onSeeked"), events())
        // The seek position, 1.5 in seconds, reaches the player as 1500 ms.
        assertEquals(1500, player.currentPositionRaw)
        audio("play", """{"src":"finfile://usr/song.mp3"}""")
        assertEquals(listOf("onPlay"), events())
        audio("stop")
        assertEquals(listOf("onStop"), events())

        // A stopped player prepares its source again and plays to the end.
        audio("play", """{"src":"finfile://usr/song.mp3"}""")
        // 3500 ms covers the 100 ms preparation plus the 3000 ms song, so onEnded follows.
        run(3500)
        assertEquals(listOf("onWaiting", "onCanplay", "onPlay", "onEnded"), events())

        // A destroyed player is gone: play finds nothing, and a new one takes the id.
        audio("destroy")
        assertEquals(State.END, player.state)
        // Play on a destroyed id still answers ok, but no player moves and no events follow.
        assertEquals("innerAudio:ok", audio("play", """{"src":"finfile://usr/song.mp3"}"""))
        run(200)
        assertEquals(listOf<String>(), events())
        audio("create", """{"src":"finfile://usr/song.mp3","autoplay":true}""")
        run(200)
        // The new create made a second player; the destroyed one stays in players[0].
        assertEquals(State.STARTED, players[1].state)
        // Creating over a playing id ends the old player.
        audio("create", """{"src":"finfile://usr/song.mp3"}""")
        // The create here has no autoplay, yet the old playing player ends.
        assertEquals(State.END, players[1].state)
    }

    @Test
    fun voicePlaysForItsDuration() {
        // The file is 5000 ms long, but the voice asks for a duration of 1. The end seen after
        // run(1500) therefore comes from that duration, not from the file.
        media("finfile://usr/voice.amr", 5000)
        val voice = """{"filePath":"finfile://usr/voice.amr","duration":1}"""
        assertEquals("playVoice:ok", applet.call("playVoice", voice).getString("errMsg"))
        run(300)
        assertEquals(State.STARTED, players.single().state)
        assertEquals("pauseVoice:ok", applet.call("pauseVoice").getString("errMsg"))
        // pauseVoice pauses the same player rather than making a new one.
        assertEquals(State.PAUSED, players.single().state)
        applet.call("playVoice", voice)
        run(1500)
        // Its duration reached, the player ends; playing the file again plays it anew.
        assertEquals(State.END, players.single().state)
        applet.call("playVoice", voice)
        run(300)
        // Playing after the end made a new player, players[1].
        assertEquals(State.STARTED, players[1].state)
        assertEquals("stopVoice:ok", applet.call("stopVoice").getString("errMsg"))
        assertEquals(State.END, players[1].state)
        // With the voice stopped, pauseVoice fails.
        assertEquals("pauseVoice:fail", applet.call("pauseVoice").getString("errMsg"))
    }

    @Test
    fun badCallsAndPlaybackErrors() {
        // No params, or an unknown method, fail with the bare innerAudio failure.
        assertEquals("innerAudio:fail", applet.call("innerAudio").getString("errMsg"))
        assertEquals("innerAudio:fail", applet.call("innerAudio", """{"method":"rewind"}""").getString("errMsg"))
        // A call without innerAudioContextId answers with this message as it stands.
        assertEquals("innerAudioContextId is ", applet.call("innerAudio", """{"method":"play","data":{"src":"a.mp3"}}""").getString("errMsg"))
        // A src of only whitespace counts as empty.
        assertEquals("src is empty!", audio("play", """{"src":" "}"""))
        // A finfile URL outside the applet's known folders is invalid.
        assertEquals("src is invalid!", audio("play", """{"src":"finfile://nowhere/a.mp3"}"""))
        // playVoice fails on a network URL and needs a duration.
        assertEquals("playVoice:fail", applet.call("playVoice", """{"filePath":"https://x.org/a.amr","duration":1}""").getString("errMsg"))
        assertEquals("duration invalid", applet.call("playVoice", """{"filePath":"finfile://usr/a.amr"}""").getString("errMsg"))

        // The device player fails on a file it can't read: an error event with its code.
        media("finfile://usr/bad.mp3", 3000).scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED)
        audio("create", """{"src":"finfile://usr/bad.mp3","autoplay":true}""")
        // 1000 ms covers the preparation plus the 500 ms offset.
        run(1000)
        val error = RecordingWebView.scripts.last { it.contains("\"onError\"") }
        // The error event carries errCode 10004 for this failure; the script is printed if it
        // doesn't.
        assertTrue(error, error.contains("\"errCode\":10004"))

        // The host going to the background pauses what plays.
        media("finfile://usr/song.mp3", 3000)
        audio("create", """{"src":"finfile://usr/song.mp3","autoplay":true}""")
        run(200)
        // Pausing the host's controller pauses the playing inner audio player.
        applet.controller.pause()
        assertEquals(State.PAUSED, players.last().state)
    }
}

package com.syvonix.lib.applet.video

import android.content.pm.ActivityInfo
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import com.syvonix.lib.applet.Harness
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.VideoPlayerView
import com.syvonix.lib.applet.media.video.VideoView
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.request.RecordingWebView
import com.syvonix.store.StoreServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** Robolectric's media player, with the playback speed and buffering updates it lacks. */
@Implements(MediaPlayer::class)
class PlaybackMediaPlayer : ShadowMediaPlayer() {
    var params = PlaybackParams()
    var bufferingListener: MediaPlayer.OnBufferingUpdateListener? = null

    init {
        latest = this
    }

    companion object {
        lateinit var latest: PlaybackMediaPlayer
    }

    @Implementation
    fun getPlaybackParams() = params

    @Implementation
    fun setPlaybackParams(params: PlaybackParams) {
        this.params = params
    }

    @Implementation
    fun setOnBufferingUpdateListener(listener: MediaPlayer.OnBufferingUpdateListener?) {
        bufferingListener = listener
    }
}

/** The sample applet's page puts `<video>` players on itself through its bridge and hears their events. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, PlaybackMediaPlayer::class], instrumentedPackages = [RecordingWebView.OWN_SANDBOX])
class VideoJobsTest {

    private lateinit var store: StoreServer
    private lateinit var activity: FinAppHomeActivity
    private val src = "https://media.test/movie.mp4"
    private val media = ShadowMediaPlayer.MediaInfo(10_000, 100)

    @Before
    fun start() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(src), null), media)
        store = Harness.startStore()
        activity = Harness.startApplet(RuntimeEnvironment.getApplication())
        RecordingWebView.scripts.clear()
    }

    @After
    fun stop() = store.stop()

    private val pageCore get() = activity.finAppletContainer.getPageManager()!!.currentPageInfo!!.currentPageCore

    private fun call(event: String, params: String): String {
        (shadowOf(pageCore.pageWebView).getJavascriptInterface("PageJSBridgeNative") as FinWebView.JsInterface).invoke(event, params, "9")
        play(0)
        return RecordingWebView.scripts.last { it.contains("\"errMsg\":\"$event") }
    }

    private fun operate(type: String, more: String = "") = call("operateVideoPlayer", """{"videoPlayerId":"v1","type":"$type"$more}""")

    /** Plays the main looper, and the players on it, for [ms]. */
    private fun play(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The video events the page heard, from the first on. */
    private fun events() = RecordingWebView.scripts.filter { it.contains("'custom_event_onVideoEvent',") }
        .map { JSONObject(it.substringAfter("'custom_event_onVideoEvent',").substringBeforeLast(",")) }

    private fun names() = events().map { it.getString("eventName") }

    private fun player(): VideoPlayerView = (0 until pageCore.htmlWebLayout.childCount).map { pageCore.htmlWebLayout.getChildAt(it) }
        .filterIsInstance<ViewGroup>().firstNotNullOf { layout -> (0 until layout.childCount).map { layout.getChildAt(it) }.filterIsInstance<VideoPlayerView>().firstOrNull() }

    @Test
    fun aVideoPlaysSeeksChangesRatePausesGoesFullScreenStopsAndEnds() {
        assertTrue(call("insertVideoPlayer", """{"videoPlayerId":"v1","src":"$src","position":{"width":320,"height":180,"left":0,"top":40}}""")
            .contains("insertVideoPlayer:ok"))
        val density = activity.resources.displayMetrics.density
        assertEquals((180 * density).toInt(), player().layoutParams.height)
        play(200)
        val loaded = events().single { it.getString("eventName") == "onVideoLoadedMetaData" }
        assertEquals(10.0, loaded.getDouble("duration"), 0.0)
        assertEquals("v1", loaded.getString("videoPlayerId"))

        operate("play")
        play(1000)
        assertTrue(names().toString(), names().contains("onVideoPlay"))
        val time = events().last { it.getString("eventName") == "onVideoTimeUpdate" }
        assertTrue(time.toString(), time.getDouble("currentTime") in 0.7..1.0)

        operate("playbackRate", ""","rate":1.5""")
        assertEquals(1.5f, PlaybackMediaPlayer.latest.params.speed)
        operate("seek", ""","position":5""")
        play(100)
        assertEquals(5, events().last { it.getString("eventName") == "onVideoSeeked" }.getInt("position"))
        operate("pause")
        assertEquals("onVideoPause", names().last())

        operate("requestFullScreen")
        val window = activity.findViewById<VideoView>(R.id.fin_applet_player_window)!!
        assertTrue(window.isFullScreen())
        assertEquals("FullscreenPlayer", window.getChildAt(0).tag)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        operate("exitFullScreen")
        assertFalse(window.isFullScreen())

        operate("play")
        play(500)
        operate("stop")
        assertEquals(6, pageCore.videoPlayers["v1"]!!.getPlayState())
        // A stopped video is prepared again and plays from its start to its end.
        operate("play")
        play(10_500)
        assertEquals("onVideoEnded", names().last { it != "onVideoTimeUpdate" })
        assertTrue(call("removeVideoPlayer", """{"videoPlayerId":"v1"}""").contains("removeVideoPlayer:ok"))
        assertNull(pageCore.videoPlayers["v1"])
    }

    @Test
    fun anAutoplayedVideoStartsAtItsInitialTimeIsUpdatedAndReportsBufferingWaitingAndErrors() {
        val src = "https://media.test/live.mp4"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(src), null), ShadowMediaPlayer.MediaInfo(10_000, 100).apply {
            scheduleBufferUnderrunAtOffset(3000, 500)
            scheduleErrorAtOffset(4000, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004)
        })
        call("insertVideoPlayer", """{"videoPlayerId":"v2","src":"$src","autoplay":true,"initialTime":2,"position":{"width":320,"height":180}}""")
        play(600)
        assertTrue(names().toString(), names().contains("onVideoPlay"))
        assertTrue(events().last().toString(), events().last { it.getString("eventName") == "onVideoTimeUpdate" }.getDouble("currentTime") >= 2.0)

        assertTrue(call("updateVideoPlayer", """{"videoPlayerId":"v2","muted":true,"position":{"width":160,"height":90}}""").contains("updateVideoPlayer:ok"))
        assertEquals(0f, PlaybackMediaPlayer.latest.leftVolume)
        assertEquals((160 * activity.resources.displayMetrics.density).toInt(), player().layoutParams.width)

        PlaybackMediaPlayer.latest.bufferingListener!!.onBufferingUpdate(null, 60)
        play(0)
        assertEquals(60, events().last { it.getString("eventName") == "onVideoProgress" }.getInt("buffered"))
        play(1200)
        assertTrue(names().toString(), names().contains("onVideoWaiting"))
        play(2500)
        assertEquals("error(what=1, extra=-1004)", events().last().getString("errMsg"))
    }
}

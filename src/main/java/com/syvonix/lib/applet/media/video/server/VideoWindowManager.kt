package com.syvonix.lib.applet.media.video.server

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup.LayoutParams
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.VideoPlayerView
import com.syvonix.lib.applet.media.video.VideoView
import com.syvonix.lib.applet.media.video.context.PlayerContext

/**
 * Shows one player of the current page full screen, in the activity's player window, turned as
 * the page asks; on exit the player goes back to its view in the page.
 */
object VideoWindowManager {

    private class FullScreen(val activity: Activity, val player: PlayerContext, val pageView: VideoPlayerView?, val orientation: Int)

    private var fullScreen: FullScreen? = null

    private fun window(activity: Activity): VideoView = activity.findViewById(R.id.fin_applet_player_window)
        ?: VideoView(activity).also {
            it.id = R.id.fin_applet_player_window
            activity.addContentView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }

    /** Direction 90 or -90 turns the screen to landscape, 0 to portrait. */
    fun requestFullScreen(activity: Activity, position: Int, playerId: String, direction: Int) {
        val player = (activity as FinAppHomeActivity).currentPage?.currentPageCore?.videoPlayers?.get(playerId) ?: return
        // One player at a time; one of an activity since gone doesn't count.
        if (fullScreen?.activity == activity) return
        fullScreen = FullScreen(activity, player, player.videoPlayer, activity.requestedOrientation)
        val view = VideoPlayerView(activity, player).apply { tag = "FullscreenPlayer" }
        window(activity).apply { visibility = View.VISIBLE }.addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        activity.requestedOrientation = when (direction) {
            90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            -90 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        player.playerPosition = position
        player.fullScreenPlayerId = playerId
        player.isFullScreen = true
        player.isFullScreenActive = true
        player.attachVideoPlayer(view)
    }

    fun exitFullScreen(activity: Activity) {
        val shown = fullScreen?.takeIf { it.activity == activity } ?: return
        fullScreen = null
        window(activity).removeAllViews()
        activity.requestedOrientation = shown.orientation
        shown.player.isFullScreen = false
        shown.player.isFullScreenActive = false
        shown.pageView?.let { shown.player.attachVideoPlayer(it) }
    }

    /** Hides the full-screen window, keeping its player, until [restoreFullScreen]. */
    fun dismissFullScreen(activity: Activity) {
        window(activity).visibility = View.GONE
    }

    fun restoreFullScreen(activity: Activity) {
        window(activity).visibility = View.VISIBLE
    }

    /** The full-screen player's time and id become these; it is shown or hidden as [show] says. */
    fun updateFullScreen(activity: Activity, position: Int, playerId: String, show: Boolean) {
        val player = fullScreen?.player ?: return
        player.playerPosition = position
        player.fullScreenPlayerId = playerId
        if (show) restoreFullScreen(activity) else dismissFullScreen(activity)
    }

    fun isFullScreen(position: Int, playerId: String) =
        fullScreen?.player?.let { it.playerPosition == position && it.fullScreenPlayerId == playerId } == true

    fun isFullScreen(activity: Activity) = activity.findViewById<VideoView>(R.id.fin_applet_player_window)?.isFullScreen() == true
}

/*
 * Translates numeric player state codes into page video events. It builds the event JSON, adds the
 * player id and hands the result to the page; unlisted codes send nothing.
 */
package com.syvonix.lib.applet.media.video.events

import com.syvonix.lib.applet.media.video.context.VideoPlayer
import com.syvonix.lib.applet.page.PageCore

import org.json.JSONObject

internal class VideoStateSender(private val pageCore: PageCore) : VideoPlayer.VideoStateListener {

    override fun onStateChanged(player: VideoPlayer, state: Int) {
        // maps the player's state codes to the page's video events
        val data: JSONObject? = when (state) {
            2 -> {
                JSONObject().put("eventName", "onVideoPreloadedMetaData")
            }
            3 -> {
                // Duration is sent as a float divided by 1000, so 90500 becomes 90.5; width and
                // height are passed through raw.
                JSONObject()
                    .put("eventName", "onVideoLoadedMetaData")
                    .put("width", player.videoWidth)
                    .put("height", player.videoHeight)
                    .put("duration", player.videoDuration / 1000F)
            }
            4 -> {
                JSONObject().put("eventName", "onVideoPlay")
            }
            // Codes 5 and 6 both produce the same pause event.
            5, 6 -> {
                JSONObject().put("eventName", "onVideoPause")
            }
            7 -> {
                JSONObject().put("eventName", "onVideoEnded")
            }
            else -> null
        }
        // This block runs only for mapped codes, so the id is added in one place for every event
        // that is sent.
        data?.let {
            it.put("videoPlayerId", player.getPlayerId())
            pageCore.subscribeHandler(
                "custom_event_onVideoEvent",
                it.toString()
            )
        }
    }
}

/*
 * Sends the page an onVideoTimeUpdate event on each time tick. Duration and currentTime are
 * divided by 1000F so fractions survive: 1500 becomes 1.5 and 120000 becomes 120.0.
 */
package com.syvonix.lib.applet.media.video.events

import com.syvonix.lib.applet.media.video.context.VideoPlayer
import com.syvonix.lib.applet.page.PageCore

import org.json.JSONObject

internal class VideoTimeUpdateSender(private val pageCore: PageCore) : VideoPlayer.VideoTimeListener {

    override fun onTimeUpdate(player: VideoPlayer, currentTime: Int, duration: Int) {
        pageCore.subscribeHandler(
            "custom_event_onVideoEvent",
            JSONObject().put("eventName", "onVideoTimeUpdate")
                .put("duration", duration / 1000F)
                .put("currentTime", currentTime / 1000F)
                .put("videoPlayerId", player.getPlayerId())
                .toString()
        )
    }
}

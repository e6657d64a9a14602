/*
 * Tells the page that a seek finished by sending an onVideoSeeked event with the player id and the
 * player's position divided by 1000.
 */
package com.syvonix.lib.applet.media.video.events

import com.syvonix.lib.applet.media.video.context.VideoPlayer
import com.syvonix.lib.applet.page.PageCore

import org.json.JSONObject

internal class VideoSeekSender(private val pageCore: PageCore) : VideoPlayer.VideoSeekListener {

    override fun onSeeked(player: VideoPlayer) {
        // There is no float literal in this division, so an integer position is truncated: 2500
        // becomes 2.
        pageCore.subscribeHandler(
            "custom_event_onVideoEvent",
            JSONObject().put("eventName", "onVideoSeeked")
                .put("videoPlayerId", player.getPlayerId())
                .put("position", (player.position / 1000))
                .toString()
        )
    }
}

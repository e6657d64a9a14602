/*
 * Relays buffering progress to the page as an onVideoProgress event, passing the buffered value
 * unchanged alongside the player id, serialized as JSON under the custom_event_onVideoEvent
 * method.
 */
package com.syvonix.lib.applet.media.video.events

import com.syvonix.lib.applet.media.video.context.VideoPlayer
import com.syvonix.lib.applet.page.PageCore

import org.json.JSONObject

internal class VideoProgressSender(private val pageCore: PageCore) : VideoPlayer.VideoProgressListener {

    override fun onVideoProgress(player: VideoPlayer, buffered: Int) {
        pageCore.subscribeHandler(
            "custom_event_onVideoEvent",
            JSONObject()
                .put("eventName", "onVideoProgress")
                .put("videoPlayerId", player.getPlayerId())
                .put("buffered", buffered)
                .toString()
        )
    }
}

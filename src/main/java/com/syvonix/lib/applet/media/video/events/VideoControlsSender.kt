/*
 * Forwards a player's controls show or hide change to the page as an onVideoControlsToggle event,
 * serializing the player id and the show flag into a JSON string sent with the
 * custom_event_onVideoEvent method name.
 */
package com.syvonix.lib.applet.media.video.events

import com.syvonix.lib.applet.media.video.VideoPlayerHost
import com.syvonix.lib.applet.media.video.context.PlayerContext
import com.syvonix.lib.applet.page.PageCore

import org.json.JSONObject

internal class VideoControlsSender(private val pageCore: PageCore) : VideoPlayerHost.VideoControlsListener {

    override fun onControlsToggle(player: PlayerContext, show: Boolean) {
        pageCore.subscribeHandler(
            "custom_event_onVideoEvent",
            JSONObject()
                .put("eventName", "onVideoControlsToggle")
                .put("videoPlayerId", player.getPlayerId())
                .put("show", show)
                .toString()
        )
    }
}

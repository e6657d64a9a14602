/*
 * Reports player errors to the page as an onVideoError event carrying the player id and message;
 * the what and extra codes are not included.
 */
package com.syvonix.lib.applet.media.video.events

import com.syvonix.lib.applet.media.video.context.VideoPlayer
import com.syvonix.lib.applet.page.PageCore

import org.json.JSONObject

internal class VideoErrorSender(private val pageCore: PageCore) : VideoPlayer.VideoErrorListener {

    override fun onVideoError(player: VideoPlayer, what: Int, extra: Int, errMsg: String?) {
        // A null errMsg makes JSONObject.put remove the key, so the payload then has no errMsg
        // field at all.
        pageCore.subscribeHandler(
            method = "custom_event_onVideoEvent",
            data = JSONObject()
                .put("eventName", "onVideoError")
                .put("videoPlayerId", player.getPlayerId())
                .put("errMsg", errMsg)
                .toString())
    }
}

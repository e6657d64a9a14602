/*
 * Watches player info codes and tells the page only when buffering starts, as an onVideoWaiting
 * event with the player id. Every other code, including buffering end, produces no message.
 */
package com.syvonix.lib.applet.media.video.events

import android.media.MediaPlayer

import com.syvonix.lib.applet.media.video.context.VideoPlayer
import com.syvonix.lib.applet.page.PageCore

import org.json.JSONObject

internal class VideoWaitingSender(private val pageCore: PageCore) : VideoPlayer.VideoWaitingListener {

    override fun onVideoInfo(player: VideoPlayer, what: Int, extra: Int) {
        val data: JSONObject? = when (what) {
            MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                // the player has run out of buffered content and is buffering
                JSONObject().put("eventName", "onVideoWaiting")
            }
            // Buffering end is listed explicitly but yields null like the else branch, so no
            // resume event is sent.
            MediaPlayer.MEDIA_INFO_BUFFERING_END -> null
            else -> null
        }
        data?.let {
            it.put("videoPlayerId", player.getPlayerId())
            pageCore.subscribeHandler(
                "custom_event_onVideoEvent",
                it.toString()
            )
        }
    }
}

/*
 * Builds the JSON text for joining a channel. The action, channel id and an sdk type go into a
 * ChannelRequest, which Stetho's ObjectMapper converts into a JSONObject string.
 */
package com.syvonix.lib.applet.websocket.channel

import com.facebook.stetho.json.ObjectMapper
import com.syvonix.lib.applet.websocket.remotedebug.model.ChannelRequest
import org.json.JSONObject

object ChannelMessenger {
    fun connectToChannel(channelId: String): String {
        val ccChannelRequest =
            ChannelRequest(JSONObject().put("action", "connectToChannel").put("channelId", channelId).put("type", "sdk"))
        return toJson(ccChannelRequest)
    }

    private fun toJson(obj: Any): String {
        return ObjectMapper().convertValue(obj, JSONObject::class.java).toString()
    }
}

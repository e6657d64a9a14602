package com.syvonix.lib.applet.websocket.remotedebug.model

import com.facebook.stetho.json.annotation.JsonProperty
import org.json.JSONObject

/**
 * A request to the remote-debug relay itself, such as joining a channel. It is message type 1,
 * between the CDP traffic of type 0 and the relay's own events of type 2.
 */
class ChannelRequest(@field:JsonProperty @JvmField val data: JSONObject) {

    @field:JsonProperty
    @JvmField
    val type = 1
}

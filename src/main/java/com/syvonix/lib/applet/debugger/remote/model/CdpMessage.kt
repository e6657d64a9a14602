package com.syvonix.lib.applet.debugger.remote.model

import com.facebook.stetho.json.annotation.JsonProperty

/** CDP traffic on the relay: message type 0, the type the relay's messages are routed by. */
class CdpMessage(@field:JsonProperty @JvmField val data: CdpEvent) {

    @field:JsonProperty
    @JvmField
    val type = 0
}

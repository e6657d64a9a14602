package com.syvonix.lib.applet.debugger.remote.model

import com.facebook.stetho.json.annotation.JsonProperty

/**
 * A CDP message for one debug target ("network", "runtime" or "dom"): a JSONObject as it came
 * from the target, or a request built here.
 */
class CdpEvent(
    @field:JsonProperty @JvmField val target: String,
    @field:JsonProperty @JvmField val data: Any
)

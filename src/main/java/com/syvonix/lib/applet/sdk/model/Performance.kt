package com.syvonix.lib.applet.sdk.model

/** One performance entry of an applet, as its pages and the SDK trace them. */
data class Performance(
    var entryType: String = "",
    var name: String = "",
    var startTime: Long = 0,
    var duration: Long = 0,
    var tag: String? = null,
    var referrerPageId: String? = null,
    var referrerPath: String? = null
)

package com.syvonix.lib.applet.sdk.model

/** The applet a QR code names, as the store reads it. */
class ParsedAppletInfo(
    val appId: String? = null,
    val codeId: String? = null,
    val appType: String? = null,
    val sequence: Int? = null
)

package com.syvonix.lib.applet.model

/** What was last unzipped into an applet's run directory, kept beside it as JSON. */
class FinAppUnzippedInfo(
    val appId: String,
    val appType: String,
    val appVersion: String,
    val appMd5: String,
    val isSubpackagesLoad: Boolean
)

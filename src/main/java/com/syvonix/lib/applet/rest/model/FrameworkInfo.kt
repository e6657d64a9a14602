package com.syvonix.lib.applet.rest.model

/**
 * The latest base library (framework) of a store: its version, sequence, download URL and the
 * MD5 of the zip there.
 */
class FrameworkInfo(
    val version: String = "",
    val sequence: Int = 0,
    val downUrl: String = "",
    val downMd5: String = ""
)

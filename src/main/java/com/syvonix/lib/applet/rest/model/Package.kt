package com.syvonix.lib.applet.rest.model

/**
 * One package of an applet: the main package "__APP__" or a subpackage under root, with its pages
 * and its own zip (fileUrl, filename, fileMd5).
 */
class Package(
    val name: String? = null,
    val root: String? = null,
    val filename: String? = null,
    val fileUrl: String? = null,
    val fileMd5: String? = null,
    val pages: List<String>? = null,
    val independent: Boolean? = null
)

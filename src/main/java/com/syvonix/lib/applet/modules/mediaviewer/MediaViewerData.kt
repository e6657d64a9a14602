package com.syvonix.lib.applet.modules.mediaviewer

import java.io.Serializable

/** One item the viewer shows: [type] 1 an image, 2 a video; [url] a local path or a network URL. */
data class MediaViewerData(val type: Int, val url: String) : Serializable

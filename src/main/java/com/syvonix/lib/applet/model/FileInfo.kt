package com.syvonix.lib.applet.model

import android.net.Uri

/** A picked or captured file: its URI and a local path to it. */
data class FileInfo(val uri: Uri?, val path: String?)

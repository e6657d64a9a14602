package com.syvonix.lib.applet.media.utils

import android.media.MediaMetadataRetriever
import android.os.Build

/** Frees the retriever: close() where the system has it, release() before. */
fun MediaMetadataRetriever.closeCompat() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) close() else release()
}

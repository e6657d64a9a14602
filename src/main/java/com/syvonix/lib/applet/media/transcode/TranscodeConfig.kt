package com.syvonix.lib.applet.media.transcode

/** A video to transcode: from [src] to [dst], its picture re-encoded at [bitRateFactor] of its size in bits a second. */
class TranscodeConfig(val src: String, val dst: String, val bitRateFactor: Int) {
    companion object {
        /** The plain compression: H.264 at 2 bits a pixel a second. */
        fun transcodeParams(src: String, dst: String) = TranscodeConfig(src, dst, 2)
    }
}

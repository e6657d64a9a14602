// Part of the video transcoder stand-in (see VideoCompressor): what a compression is asked for.
// The stand-in keeps the settings but writes the source's bytes unchanged.
package com.syvonix.lib.applet.media.compress

import android.content.Context
import android.net.Uri

class CompressConfig private constructor(val request: VideoCompressRequest) {

    class Builder(private val src: String) {
        private var outputPath = ""
        var resolution = 1f
        var bitrate = 0
        var fps = 0

        fun setResolution(value: Float) = apply { resolution = value }
        fun setBitrate(value: Int) = apply { bitrate = value }
        fun setFps(value: Int) = apply { fps = value }
        fun setOutputPath(path: String) = apply { outputPath = path }
        fun build() = CompressConfig(VideoCompressRequest.fromPath(src, outputPath))
    }

    object Factory {
        fun preset(src: String) = Builder(src)
        fun custom(src: String) = Builder(src)
        fun presetFromUri(context: Context, uri: Uri, outPath: String) = CompressConfig(VideoCompressRequest.fromUri(context, uri, outPath))
        fun presetFromPath(src: String, outPath: String) = CompressConfig(VideoCompressRequest.fromPath(src, outPath))
    }

    companion object {
        val factory = Factory
    }
}

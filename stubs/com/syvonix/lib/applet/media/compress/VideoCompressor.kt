// Stand-in for the video transcoder (a codec engine, not rebuilt here): the "compressed" video is
// the source's bytes, written where the request says.
package com.syvonix.lib.applet.media.compress

import android.content.Context
import android.net.Uri
import com.syvonix.lib.applet.utils.AsyncChain
import java.io.File
import java.io.InputStream

class VideoCompressRequest private constructor(val open: (Context) -> InputStream?, val outPath: String) {
    companion object {
        fun fromUri(context: Context, uri: Uri, outPath: String) = VideoCompressRequest({ it.contentResolver.openInputStream(uri) }, outPath)

        fun fromPath(src: String, outPath: String) = VideoCompressRequest({ File(src).inputStream() }, outPath)
    }
}

object VideoCompressor {

    class Result(private val success: Boolean) {
        fun isSuccess() = success
    }

    class Output(val file: File)

    class Task(private val context: Context, private val config: CompressConfig) {
        fun execute() = compress(context, config.request).isSuccess()
    }

    fun compressTask(context: Context, config: CompressConfig) = Task(context, config)

    /** Compresses off the main thread; the chain's success carries the written file. */
    fun compress(context: Context, config: CompressConfig) = AsyncChain.create {
        check(compress(context, config.request).isSuccess()) { "compress failed" }
        Output(File(config.request.outPath))
    }

    fun compress(context: Context, request: VideoCompressRequest): Result = Result(try {
        request.open(context)!!.use { input -> File(request.outPath).outputStream().use { input.copyTo(it) } }
        true
    } catch (e: Exception) {
        false
    })
}

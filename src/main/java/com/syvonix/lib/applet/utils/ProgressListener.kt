package com.syvonix.lib.applet.utils

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.ForwardingSource
import okio.Okio

/** Hears how many bytes of a body have gone by, of how many, and when it is done. */
interface ProgressListener {
    fun onProgress(bytesWritten: Long, contentLength: Long, done: Boolean)
}

/** The client, telling the listener how much of each response body has been read. */
fun withProgress(client: OkHttpClient, listener: ProgressListener): OkHttpClient =
    client.newBuilder().addNetworkInterceptor { chain ->
        val response = chain.proceed(chain.request())
        val body = response.body() ?: return@addNetworkInterceptor response
        response.newBuilder().body(ProgressResponseBody(body, listener)).build()
    }.build()

private class ProgressResponseBody(private val body: ResponseBody, private val listener: ProgressListener) : ResponseBody() {

    private val source by lazy {
        Okio.buffer(object : ForwardingSource(body.source()) {
            var read = 0L
            override fun read(sink: Buffer, byteCount: Long): Long {
                val n = super.read(sink, byteCount)
                if (n > 0) read += n
                listener.onProgress(read, body.contentLength(), n == -1L)
                return n
            }
        })
    }

    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength() = body.contentLength()

    override fun source() = source
}

/** A request body that tells the listener how much of it has been written. */
class ProgressRequestBody(private val body: RequestBody, private val listener: ProgressListener) : RequestBody() {

    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength() = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val length = contentLength()
        var written = 0L
        val counting = Okio.buffer(object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                written += byteCount
                listener.onProgress(written, length, written == length)
            }
        })
        body.writeTo(counting)
        counting.flush()
        if (length == -1L) listener.onProgress(written, length, true)
    }
}

/*
 * Compresses the bodies of requests the caller has already marked with a gzip Content-Encoding
 * header and passes all other requests through unchanged. The body is wrapped in a streaming gzip
 * body and then written once into an in-memory buffer, so the request that is sent has a known
 * Content-Length and can be written again from the buffered bytes.
 */
package com.syvonix.lib.applet.net

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import okio.BufferedSink
import okio.GzipSink
import okio.Okio

internal class GzipRequestInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val requestBody = request.body()
        if (requestBody == null || "gzip" != request.header("Content-Encoding")
        ) {
            return chain.proceed(request)
        }

        val gzipRequestBody = gzipBody(requestBody)

        //packing request
        val gzipRequest = request.newBuilder()
            .method(request.method(), bufferBody(gzipRequestBody))
            .build()

        //sending request
        return chain.proceed(gzipRequest)
    }

    /**
     * Serves the already-compressed bytes from the buffer, reports their exact size and keeps the
     * original content type.
     */
    private class CountingRequestBody(private val body: RequestBody, private val buffer: Buffer) : RequestBody() {
        override fun contentLength(): Long {
            return buffer.size()
        }

        override fun contentType(): MediaType? {
            return body.contentType()
        }

        override fun writeTo(sink: BufferedSink) {
            sink.write(buffer.snapshot())
        }
    }

    private class GzipRequestBody(private val body: RequestBody?) : RequestBody() {

        override fun contentType(): MediaType? {
            return body?.contentType()
        }

        override fun contentLength(): Long {
            return -1 // We don't know the compressed length in advance!
        }

        /**
         * Closing the gzip sink writes the gzip trailer; without it the compressed stream would be
         * incomplete.
         */
        override fun writeTo(sink: BufferedSink) {
            val gzipSink = Okio.buffer(GzipSink(sink))
            body?.writeTo(gzipSink)
            gzipSink.close()
        }
    }

    private fun gzipBody(body: RequestBody): RequestBody = GzipRequestBody(body)

    private fun bufferBody(body: RequestBody): RequestBody {
        val buffer = Buffer()
        body.writeTo(buffer)
        return CountingRequestBody(body, buffer)
    }

    companion object
}

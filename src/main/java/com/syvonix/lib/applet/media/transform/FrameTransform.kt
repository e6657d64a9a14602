/*
 * Each stage writes the source frame into a buffer taken from the shared pool and returns the new
 * frame with that buffer, so the caller can release it later; predictSize gives the output
 * dimensions without touching pixels.
 */
package com.syvonix.lib.applet.media.transform

interface FrameTransform {

    fun transform(src: Frame, pool: BufferPool, recycle: Boolean): Pair<Frame, BufferPool.PooledBuffer>
    fun predictSize(size: Size): Size

    class Frame(val bytes: ByteArray, val size: Size) {
        val width: Int
            get() = size.width

        val height: Int
            get() = size.height

        constructor(bytes: ByteArray, width: Int, height: Int) : this(bytes, Size(width, height))
    }

    class Size(val width: Int, val height: Int) {
        fun getByteCount(): Int {
            // 1.5 bytes per pixel, the size of the I420 and NV12/NV21 layouts the transforms use:
            // 640x480 gives 640*480/2*3 = 460800.
            return width * height / 2 * 3
        }

        override fun toString(): String {
            return "Size(width=$width, height=$height)"
        }
    }
}

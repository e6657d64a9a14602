package com.syvonix.lib.applet.media.transform.effect

import com.syvonix.lib.applet.media.YuvUtil
import com.syvonix.lib.applet.media.transform.BufferPool
import com.syvonix.lib.applet.media.transform.FrameTransform
import com.syvonix.lib.applet.media.transform.FrameTransform.Frame
import com.syvonix.lib.applet.media.transform.FrameTransform.Size

/**
 * Rotates an I420 frame by a fixed angle into a pool buffer; width times height never changes, so
 * the source byte count sizes the buffer.
 */
class RotateTransform(private val degrees: Int) : FrameTransform {
    override fun transform(
        src: Frame,
        pool: BufferPool,
        recycle: Boolean
    ): Pair<Frame, BufferPool.PooledBuffer> {
        val buffer = pool.obtain(src.size.getByteCount(),  recycle)
        val newSize = predictSize(src.size)
        YuvUtil.yuvRotateI420(src.bytes, src.width, src.height, buffer.bytes, degrees)
        return Pair(Frame(buffer.bytes, newSize), buffer)
    }

    override fun predictSize(size: Size): Size {
        // Only odd multiples of 90 swap the sides: 640x480 at 90 or 270 becomes 480x640, while 0,
        // 180 or 45 keep 640x480.
        return if (degrees % 90 == 0 && degrees % 180 != 0) {
            Size(size.height, size.width)
        } else {
            Size(size.width, size.height)
        }
    }
}

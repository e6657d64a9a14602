package com.syvonix.lib.applet.media.transform.effect

import com.syvonix.lib.applet.media.YuvUtil
import com.syvonix.lib.applet.media.transform.BufferPool
import com.syvonix.lib.applet.media.transform.FrameTransform
import com.syvonix.lib.applet.media.transform.FrameTransform.Frame
import com.syvonix.lib.applet.media.transform.FrameTransform.Size

/**
 * Converts an I420 frame to NV21 at the same dimensions, writing into a pool buffer of the
 * unchanged byte count.
 */
class I420ToNv21Transform : FrameTransform {
    override fun transform(
        src: Frame,
        pool: BufferPool,
        recycle: Boolean
    ): Pair<Frame, BufferPool.PooledBuffer> {
        // recycle is forwarded as the pin flag, so on a chain's last stage this buffer stays out
        // of the pool.
        val buffer = pool.obtain(src.size.getByteCount(), recycle)
        val newSize = predictSize(src.size)
        YuvUtil.yuvI420ToNV21(src.bytes, src.width, src.height, buffer.bytes)
        return Pair(Frame(buffer.bytes, newSize), buffer)
    }

    override fun predictSize(size: Size): Size {
        return size
    }
}

/*
 * Keeps reusable byte arrays for frame transforms: obtain hands back a recycled array of exactly
 * the requested length, or allocates a new one. Unpinned buffers are listed as in use until
 * release moves them to the recycled list, while pinned buffers leave the pool untracked and
 * release ignores them. The two byte counters follow the sizes of the two lists and are read only
 * by logUsage.
 */
package com.syvonix.lib.applet.media.transform

import com.syvonix.lib.applet.client.FinAppTrace
import java.util.LinkedList

class BufferPool {

    companion object {
        private val TAG = BufferPool::class.java.simpleName
    }

    private val recycledBuffers: LinkedList<PooledBuffer> = LinkedList()
    private val inUseBuffers: LinkedList<PooledBuffer> = LinkedList()

    private var recycledBytes: Long = 0
    private var inUseBytes: Long = 0

    fun obtain(size: Int, pin: Boolean): PooledBuffer {
        var result: PooledBuffer? = null
        // First-fit search that reuses an array only on an exact length match, so a 460800-byte
        // request never takes a larger recycled array.
        for (index in 0 until recycledBuffers.size) {
            val buffer = recycledBuffers[index]
            if (buffer.bytes.size == size) {
                result = recycledBuffers.removeAt(index)
                recycledBytes -= result.bytes.size
                break
            }
        }
        if (result == null) {
            result = PooledBuffer(ByteArray(size))
        }
        result.pinned = pin
        if (!result.pinned) {
            result.inUse = true
            inUseBuffers.add(result)
            inUseBytes += result.bytes.size
        }
        return result
    }

    fun release(buffer: PooledBuffer) {
        // Pinned buffers and buffers already released return early, so releasing the same buffer
        // twice cannot put it on the recycled list twice.
        if (buffer.pinned) {
            return
        }
        if (!buffer.inUse) {
            return
        }
        inUseBuffers.remove(buffer)
        inUseBytes -= buffer.bytes.size
        buffer.inUse = false
        recycledBuffers.add(buffer)
        recycledBytes += buffer.bytes.size
    }

    fun clear() {
        inUseBuffers.clear()
        inUseBytes = 0
        recycledBuffers.clear()
        recycledBytes = 0
    }

    fun logUsage() {
        FinAppTrace.d(TAG, "showLog InUsing(${inUseBuffers.size} - ${ByteFormatter.format(
            inUseBytes
        )}) Recycled(${recycledBuffers.size} - ${ByteFormatter.format(
            recycledBytes
        )})")
    }

    private object ByteFormatter {
        fun format(byteCount: Long): String {
            // Integer division truncates: 1536 prints as 1 kb and 3145728 as 3 mb.
            return if (byteCount < 1024) "$byteCount bytes"
            else if (1024 <= byteCount && byteCount < 1024 * 1024) "${byteCount / 1024} kb"
            else "${byteCount / 1024 / 1024} mb"
        }
    }

    class PooledBuffer(val bytes: ByteArray, var inUse: Boolean = false, var pinned: Boolean = false)
}

/*
 * Keeps a stack of cameras whose top entry is the active one, and hands callers a single dynamic
 * proxy that forwards to whatever camera is on top. Opening a different id pauses the current top
 * and pushes a new CameraThread. Closing pops it and resumes the one below. Listener lists are
 * kept per id, are told of opens, closes and switches, and are cleared when their camera closes.
 */
package com.syvonix.lib.applet.media

import android.content.Context
import androidx.collection.SparseArrayCompat
import com.syvonix.lib.applet.client.FinAppTrace
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.LinkedList

object CameraManager {

    class CameraStack {

        /**
         * Index 0 is the top: push inserts there, and peek and pop read from there.
         */
        private val stack = LinkedList<ICameraWrapper>()

        fun push(camera: ICameraWrapper) {
            stack.add(0, camera)
        }

        fun peek(): ICameraWrapper? = if (stack.isEmpty()) null else stack.first

        fun pop(): ICameraWrapper? = if (stack.isEmpty()) null else stack.removeAt(0)

        fun isEmpty() = stack.isEmpty()
    }

    private val cameraStack = CameraStack()
    private val callbacks = SparseArrayCompat<LinkedList<CameraCallback>>(10)
    private val TAG = CameraManager::class.java.simpleName

    fun isCameraOpen() = !cameraStack.isEmpty()

    /**
     * Returns the proxy rather than the pushed CameraThread, so the caller's handle keeps
     * following the stack top. If the top already has this id, nothing is pushed. onOpened fires
     * only when a different camera is replaced, not for the first one.
     */
    fun openCamera(cameraId: Int, context: Context): ICameraWrapper {
        if (cameraStack.isEmpty()) {
            cameraStack.push(CameraThread(cameraId, context))
        } else {
            cameraStack.peek()!!.let {
                if (it.getCameraId() != cameraId) {
                    it.pauseCamera()
                    cameraStack.push(CameraThread(cameraId, context))
                    notifyCallbacks(cameraId) { cb -> cb.onOpened(cameraId) }
                }
            }
        }
        return camera
    }

    fun closeCamera(cameraId: Int): Boolean {
        val cam = cameraStack.peek()
        // Only the top camera can be closed here, and only while it reports opened. Any other id
        // returns false and leaves the stack unchanged.
        return if (cam?.getCameraId() == cameraId && cam.isOpened()) {
            cam.close()
            if (!cameraStack.isEmpty()) {
                cameraStack.pop()
            }
            notifyCallbacks(cameraId) { it.onClosed(cameraId) }
            // Clearing leaves the id's empty list in the map, whereas the proxy's close path also
            // removes it.
            getOrCreateCallbacks(cameraId).clear()
            cameraStack.peek()?.let {
                it.resumeCamera()
                notifyCallbacks(it.getCameraId()) { cb -> cb.onSwitched(it.getCameraId()) }
            }
            true
        } else {
            false
        }
    }

    fun addCallback(cameraId: Int, callback: CameraCallback) {
        with(getOrCreateCallbacks(cameraId)) {
            if (contains(callback)) {
                return
            }
            add(callback)
        }
    }

    private fun notifyCallbacks(cameraId: Int, block: (CameraCallback) -> Unit) {
        // Iterates over a copy, so a callback may add or remove listeners without disturbing the
        // loop.
        getOrCreateCallbacks(cameraId).toList().forEach(block)
    }

    object CameraProxyHandler : InvocationHandler {
        @Throws(IllegalAccessException::class, InvocationTargetException::class)
        override fun invoke(proxy: Any?, method: Method, args: Array<out Any>?): Any? {
            FinAppTrace.d(TAG, "onProxy method(${method.name})")
            // A close call on the proxy is handled here rather than forwarded: it pops and closes
            // the top camera, then resumes the one below. Every other method goes to the current
            // top and throws when the stack is empty.
            return if (method.name == "close") {
                cameraStack.pop()?.let {
                    it.close()
                    notifyCallbacks(it.getCameraId()) { cb -> cb.onClosed(it.getCameraId()) }
                    getOrCreateCallbacks(it.getCameraId()).clear()
                    callbacks.remove(it.getCameraId())
                }
                cameraStack.peek()?.let {
                    it.resumeCamera()
                    notifyCallbacks(it.getCameraId()) { cb -> cb.onSwitched(it.getCameraId()) }
                }
            } else {
                (cameraStack.peek()
                    ?: throw IllegalStateException("You must obtain a camera before use it.")).let {
                    if (args == null || args.isEmpty()) {
                        method.invoke(it)
                    } else {
                        method.invoke(it, *args)
                    }
                }
            }
        }
    }

    var camera: ICameraWrapper =
        Proxy.newProxyInstance(
            ICameraWrapper::class.java.classLoader,
            arrayOf(ICameraWrapper::class.java),
            CameraProxyHandler
        ) as ICameraWrapper
        private set

    private fun getOrCreateCallbacks(cameraId: Int): LinkedList<CameraCallback> {
        return callbacks.get(cameraId) ?: LinkedList<CameraCallback>().also {
            callbacks.put(cameraId, it)
        }
    }

    interface CameraCallback {
        fun onOpened(cameraId: Int)
        fun onClosed(cameraId: Int)
        fun onSwitched(cameraId: Int)
    }

    inline fun <R> withCamera(block: ICameraWrapper.() -> R): R = camera.run(block)
}

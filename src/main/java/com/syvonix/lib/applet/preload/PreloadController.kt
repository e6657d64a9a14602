package com.syvonix.lib.applet.preload

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.UnzipListener
import org.json.JSONObject
import java.io.File
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

/**
 * PreloadController
 *
 * 管理小程序预加载逻辑的组件
 */
internal class PreloadController(
        private val host: CommonActivity
) {

    private class PackageLoadCallback(
            private val packName: String,
            private val collector: PackageResultCollector
    ) : FinCallback<Package> {
        override fun onSuccess(result: Package?) {
            collector(packName, true)
        }

        override fun onError(code: Int, error: String?) {
            collector(packName, false)
        }

        /**
         * Progress is ignored. Only the final success or error is counted.
         */
        override fun onProgress(status: Int, info: String?) {
        }
    }

    private inner class PreloadSubpackagesHandler : (String) -> Unit {
        override fun invoke(msg: String) {
            sendPreloadMessage(msg)
        }

        private fun sendPreloadMessage(msg: String) {
            // subscribeHandler is always called on the UI thread.
            host.runOnUiThread(PreloadRunnable(msg))
        }

        private inner class PreloadRunnable(private val msg: String) : Runnable {
            override fun run() {
                // Sends the summary as the JSON payload {"msg": msg} under the
                // "onPreloadSubpackages" event.
                host.subscribeHandler(
                        "onPreloadSubpackages",
                        JSONObject().put("msg", msg).toString(),
                        0,
                        null
                )
            }
        }
    }

    private object PackageNameSelector : (Package) -> CharSequence {
        override fun invoke(pack: Package): CharSequence {
            // Uses name, then root, then an empty string when both are null.
            return pack.name ?: pack.root ?: ""
        }
    }

    /**
     * Reports once the success and failure counts together reach taskCount. With success [a, b]
     * and failed [c], the message is "a, b success; c fail".
     */
    private class PackageResultCollector(
            private val success: MutableList<String>,
            private val failed: MutableList<String>,
            private val taskCount: Int,
            private val handler: PreloadSubpackagesHandler
    ) : (String, Boolean) -> Unit {
        override fun invoke(packName: String, result: Boolean) {
            if (result) success.add(packName) else failed.add(packName)
            if (success.size + failed.size < taskCount) {
                return
            }

            when {
                success.isEmpty() -> {
                    handler("${failed.joinToString()} fail")
                }
                failed.isEmpty() -> {
                    handler("${success.joinToString()} success")
                }
                else -> {
                    handler("${success.joinToString()} success; ${failed.joinToString()} fail")
                }
            }
        }
    }

    /**
     * Counts finished tasks and reports once all of them are done.
     */
    private class CompletionCounter(
            private val finishedCount: Ref.IntRef,
            private val total: Int,
            private val onAllFinished: (Boolean) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            // Fires only when the count equals total, so later calls never fire again. A total of
            // zero never fires. onAllFinished always receives true.
            if (++finishedCount.element == total) {
                onAllFinished(true)
            }
        }
    }

    /**
     * Runs the block directly on the owner thread, otherwise on a new thread.
     */
    private class ThreadDispatcher(private val ownerThread: Thread) : (() -> Unit) -> Unit {
        override fun invoke(block: () -> Unit) {
            // On any other thread, each call starts a new thread, so the caller does not wait for
            // the block.
            if (ownerThread == Thread.currentThread()) {
                block()
            } else {
                thread { block() }
            }
        }
    }

    /**
     * Wakes the threads waiting on the lock unless the current thread already holds it.
     */
    private class LockNotifier(
            private val notified: Ref.BooleanRef,
            private val lock: Any
    ) : () -> Unit {
        override fun invoke() {
            // notified records whether notifyAll ran. It is skipped when the current thread
            // already holds the lock. notifyAll needs the monitor, hence the synchronized block.
            notified.element = !Thread.holdsLock(lock)
            if (notified.element) {
                synchronized(lock) {
                    (lock as java.lang.Object).notifyAll()
                }
            }
        }
    }

    private class SinglePackageListCallback(
            private val callback: FinCallback<List<Package>>,
            private val pack: Package
    ) : FinCallback<Package> {
        /**
         * Ignores result and reports the package given at construction as a one-element list.
         */
        override fun onSuccess(result: Package?) {
            val list = ArrayList<Package>()
            list.add(pack)
            callback.onSuccess(list)
        }

        override fun onError(code: Int, error: String?) {
            callback.onError(code, error)
        }

        override fun onProgress(status: Int, info: String?) {
            callback.onProgress(status, info)
        }
    }

    private object PackageNameSetFactory : () -> HashSet<String> {
        override fun invoke(): HashSet<String> {
            return HashSet()
        }
    }

    private object SubpackageNameSetFactory : () -> HashSet<String> {
        override fun invoke(): HashSet<String> {
            return HashSet()
        }
    }

    private class PackageResultForwarder(
            private val callback: FinCallback<Package>,
            private val pack: Package
    ) : FinCallback<Any?> {
        override fun onError(code: Int, error: String?) {
            callback.onError(code, error)
        }

        override fun onProgress(status: Int, info: String?) {
            callback.onProgress(status, info)
        }

        /**
         * Ignores result and forwards the package given at construction.
         */
        override fun onSuccess(result: Any?) {
            callback.onSuccess(pack)
        }
    }

    private class PackageUnzipListener(
            private val name: String,
            private val callback: FinCallback<Any?>,
            private val progressKey: String,
            private val file: File
    ) : UnzipListener {
        override fun onFailure(error: String?) {
            FinAppTrace.d("PackageManager", "unzipFile onFailure $name : $error")
            // Unzip failures are reported with error code 15014.
            callback.onError(15014, error)
        }

        override fun onStarted() {
            FinAppTrace.d("PackageManager", "unzipFile onStarted $name")
        }

        override fun onSuccess() {
            FinAppTrace.d("PackageManager", "unzipFile onSuccess $name")
            // Progress 104 carries "progressKey&size". File.length() gives 0 if the file does not
            // exist.
            callback.onProgress(104, "$progressKey&${file.length()}")
            callback.onSuccess(null)
        }
    }

}

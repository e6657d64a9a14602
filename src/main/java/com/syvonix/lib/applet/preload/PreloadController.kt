/*
 * Tracks which packages of a subpackaged applet are downloaded and unzipped into the applet's run
 * folder, and which of their scripts have been requested or loaded. getPackages fetches the main
 * package and then the page's own before answering. loadPackages starts a load for each package in
 * turn without waiting. It gathers every outcome into one summary message posted to the page on
 * the UI thread, then calls onFinished when all have reported. Both go through loadPackage, which
 * skips recorded packages and otherwise downloads, then unzips, recording the name only after the
 * unzip succeeds.
 */
package com.syvonix.lib.applet.preload

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.display.MimeTypeUtils
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.CrtUtils
import com.syvonix.lib.applet.utils.UnzipCallback
import com.syvonix.lib.applet.utils.ZipUtils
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
        private val host: FinAppHomeActivity
) {

    /**
     * Read from the container on each use, so it reflects whatever app info the host holds at call
     * time.
     */
    private val appInfo
        get() = host.finAppletContainer.getFinAppInfo()

    /** Package scripts asked to load into the service, and those that did. */
    private val requestedJss = PackageNameSetFactory()
    /**
     * Filled by markPackageJssLoaded and read only by areAllPackagesLoaded; each factory call
     * returns a new empty HashSet.
     */
    private val loadedJss = SubpackageNameSetFactory()

    /** Packages downloaded and unzipped into the run folder. */
    private val loadedPackages = HashSet<String>()

    /** The service runs in V8 only where V8's native library loads. */
    fun supportsJ2V8(): Boolean = try {
        // loadLibrary signals a missing library with UnsatisfiedLinkError, an Error rather than an
        // Exception, hence the Throwable catch.
        System.loadLibrary("j2v8")
        true
    } catch (e: Throwable) {
        false
    }

    /** Subpackaged applets load their packages as their pages need them. */
    fun isPreloadEnabled() = !appInfo.packages.isNullOrEmpty()

    /**
     * Every package of the applet is unzipped into this same folder.
     */
    fun getPackageDir() = File(host.finAppletContainer.getAppConfig().getMiniAppSourcePath(host))

    /**
     * The main package is the one named "__APP__"; null when packages is null or holds no package
     * by that name.
     */
    fun getMainPackage(): Package? = appInfo.packages?.firstOrNull { it.name == MAIN_PACKAGE }

    fun getPackageByPath(path: String): Package? {
        // Only the path loses its leading slash; both it and each listed page go through
        // normalizePath. So "/pages/a/index" matches a listed "pages/a/index", and the first
        // package with a matching page wins.
        val page = MimeTypeUtils.normalizePath(path.removePrefix("/"))
        return appInfo.packages?.firstOrNull { pack ->
            pack.pages?.any { MimeTypeUtils.normalizePath(it) == page } == true
        }
    }

    /**
     * Answers from the requested set, so a script counts once it was marked here or listed through
     * recordPackageJss, whether or not it finished loading.
     */
    fun isJsLoaded(js: String) = requestedJss.contains(js)

    fun markJsLoaded(js: String) {
        requestedJss.add(js)
    }

    fun recordPackageJss(jss: List<String>?) {
        jss?.let { requestedJss.addAll(it) }
    }

    fun markPackageJssLoaded(jss: List<String>) {
        loadedJss.addAll(jss)
    }

    /**
     * True for an empty list; otherwise every name must have been passed to markPackageJssLoaded.
     */
    fun areAllPackagesLoaded(jss: List<String>) = loadedJss.containsAll(jss)

    /** The packages the first page needs are in place (always, for a whole package). */
    fun isLoadCompleted() = !isPreloadEnabled() || getMainPackage()?.let { isLoaded(it) } ?: true

    /**
     * Uses the same PackageNameSelector key that loadPackage records under.
     */
    private fun isLoaded(pack: Package) = loadedPackages.contains(PackageNameSelector(pack).toString())

    /**
     * The packages a page needs, in place in the run folder: none for a whole package, else the
     * main package and the page's own (an independent one alone).
     */
    fun getPackages(path: String, callback: FinCallback<List<Package>>) {
        if (!isPreloadEnabled()) {
            callback.onSuccess(emptyList())
            return
        }
        // A path that no package lists falls back to the main package; the call fails with 11004
        // only when that is missing too.
        val pack = getPackageByPath(path) ?: getMainPackage()
        val main = getMainPackage()
        if (pack == null) {
            callback.onError(11004, "No subpackage found")
            return
        }
        // One load suffices here: when there is no main package, when the page lies in the main
        // package itself, or when the page's package is marked independent.
        if (main == null || pack === main || pack.independent == true) {
            loadPackage(pack, SinglePackageListCallback(callback, pack))
            return
        }
        // Loads the main package first, then the page's package, one after the other. The answer
        // lists them in that order, and an error from either stops the chain.
        loadPackage(main, object : FinCallback<Package> {
            override fun onSuccess(result: Package?) {
                loadPackage(pack, object : FinCallback<Package> {
                    override fun onSuccess(result: Package?) = callback.onSuccess(listOf(main, pack))
                    override fun onError(code: Int, error: String?) = callback.onError(code, error)
                    override fun onProgress(status: Int, info: String?) = callback.onProgress(status, info)
                })
            }

            override fun onError(code: Int, error: String?) = callback.onError(code, error)
            override fun onProgress(status: Int, info: String?) = callback.onProgress(status, info)
        })
    }

    /** Loads every package ahead of its pages, then tells the service which did. */
    fun loadPackages(packages: List<Package>, onFinished: (Boolean) -> Unit) {
        val finished = Ref.IntRef()
        // With an empty packages list neither the counter nor the collector ever reaches its
        // total, so onFinished is not called and no message is posted.
        val counter = CompletionCounter(finished, packages.size, onFinished)
        // Both lists start empty; the collector posts its summary once success and failed together
        // hold packages.size names.
        val collector = PackageResultCollector(ArrayList(), ArrayList(), packages.size, PreloadSubpackagesHandler())
        packages.forEach { pack ->
            val name = PackageNameSelector(pack).toString()
            loadPackage(pack, object : FinCallback<Package> {
                override fun onSuccess(result: Package?) {
                    PackageLoadCallback(name, collector).onSuccess(result)
                    // The counter is called after the collector, so the summary is handed to the
                    // UI thread before onFinished runs for the last package.
                    counter()
                }

                override fun onError(code: Int, error: String?) {
                    PackageLoadCallback(name, collector).onError(code, error)
                    counter()
                }

                override fun onProgress(status: Int, info: String?) {
                }
            })
        }
    }

    /** Downloads one package and unzips it into the run folder, once. */
    private fun loadPackage(pack: Package, callback: FinCallback<Package>) {
        val name = PackageNameSelector(pack).toString()
        // An already-unzipped package answers at once without touching the downloader.
        if (loadedPackages.contains(name)) {
            callback.onSuccess(pack)
            return
        }
        val downloader = host.finAppletContainer.appletManager.downloader
        downloader.downloadAppInfoSubpackage(appInfo, pack, object : FinCallback<java.io.File> {
            override fun onSuccess(result: java.io.File) {
                val forwarder = PackageResultForwarder(object : FinCallback<Package> {
                    override fun onSuccess(result: Package?) {
                        // Recorded only after the unzip succeeds, so a failed download or unzip
                        // leaves the package to be tried again on the next call.
                        loadedPackages.add(name)
                        callback.onSuccess(pack)
                    }

                    override fun onError(code: Int, error: String?) = callback.onError(code, error)
                    override fun onProgress(status: Int, info: String?) = callback.onProgress(status, info)
                }, pack)
                // The key comes from CrtUtils for "miniprogram" plus the appId, so every package
                // of one applet is unzipped with the same key.
                ZipUtils.unzip(result.absolutePath, getPackageDir().absolutePath,
                        CrtUtils.getCrt("miniprogram" + appInfo.appId), null,
                        PackageUnzipListener(name, forwarder, name, result))
            }

            override fun onError(code: Int, error: String?) = callback.onError(code, error)
            override fun onProgress(status: Int, info: String?) = callback.onProgress(status, info)
        })
    }

    companion object {
        private const val MAIN_PACKAGE = "__APP__"

        /** The file in the run folder that lists a package's scripts under "links". */
        fun getPackageFileName(pack: Package) = "${PackageNameSelector(pack)}.json"
    }

    /**
     * Reduces a package load to a yes/no for the collector; the error code and text are dropped.
     */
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

        override fun onProgress(status: Int, info: String?) {
        }
    }

    private inner class PreloadSubpackagesHandler : (String) -> Unit {
        override fun invoke(msg: String) {
            sendPreloadMessage(msg)
        }

        private fun sendPreloadMessage(msg: String) {
            // runOnUiThread runs the runnable at once when already on the UI thread, otherwise it
            // queues it.
            host.runOnUiThread(PreloadRunnable(msg))
        }

        private inner class PreloadRunnable(private val msg: String) : Runnable {
            override fun run() {
                // The summary reaches the page as an "onPreloadSubpackages" event whose JSON body
                // carries it under "msg".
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
            // A package without a name falls back to its root. One with neither gets an empty
            // name, so such packages share one key.
            return pack.name ?: pack.root ?: ""
        }
    }

    private class PackageResultCollector(
            private val success: MutableList<String>,
            private val failed: MutableList<String>,
            private val taskCount: Int,
            private val handler: PreloadSubpackagesHandler
    ) : (String, Boolean) -> Unit {
        override fun invoke(packName: String, result: Boolean) {
            if (result) success.add(packName) else failed.add(packName)
            // Waits for every task: with taskCount 3, the first two calls return here.
            if (success.size + failed.size < taskCount) {
                return
            }

            when {
                // With a and b succeeding and c failing, the message is "a, b success; c fail".
                // When all go one way, it is just "a, b, c success" or "a, b, c fail".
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
            // Fires only on the call that brings the count to total, and always with true however
            // many packages failed. A later extra call goes past total and stays silent.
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
         * The downloaded result is ignored; the requested package is answered as a one-item list.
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

    /**
     * Adapts the untyped unzip outcome to a Package callback, answering success with the package
     * it was built for.
     */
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

        override fun onSuccess(result: Any?) {
            callback.onSuccess(pack)
        }
    }

    private class PackageUnzipListener(
            private val name: String,
            private val callback: FinCallback<Any?>,
            private val progressKey: String,
            private val file: File
    ) : UnzipCallback {
        override fun onFailure(error: String) {
            FinAppTrace.d("PackageManager", "unzipFile onFailure $name : $error")
            // An unzip failure reaches the caller as code 15014 with the unzip error text.
            callback.onError(15014, error)
        }

        override fun onStarted() {
            FinAppTrace.d("PackageManager", "unzipFile onStarted $name")
        }

        override fun onSuccess() {
            FinAppTrace.d("PackageManager", "unzipFile onSuccess $name")
            // Before success, progress status 104 carries the key and the zip file's length in
            // bytes, for example "sub1&20480".
            callback.onProgress(104, "$progressKey&${file.length()}")
            callback.onSuccess(null)
        }
    }

}

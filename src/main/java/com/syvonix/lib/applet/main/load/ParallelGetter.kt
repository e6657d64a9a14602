/*
 * Fetches an applet's info, then fetches its framework and downloads the applet at the same time,
 * and reports one combined result on the main thread. The three tasks are supplied through the
 * chained setters, and all three must be set before start, which throws otherwise. The info task
 * runs on the pool; once it yields an applet, two more pool jobs run the framework and download
 * tasks while the info thread waits on a latch. The combined outcome is then posted to the main
 * handler and routed to one Listener callback. Each Task also posts its own onSuccess or onError
 * to the main thread.
 */
package com.syvonix.lib.applet.main.load

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.display.MimeTypeUtils
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.AppSessionHelper
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.MainHandler
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

internal class ParallelGetter {
    /**
     * A cached pool adds threads on demand, so the info-task thread blocked in await cannot starve
     * the two child jobs it waits for.
     */
    private val executor = Executors.newCachedThreadPool()
    private var appletInfoTask: Task<Unit, FinApplet, ApiError>? = null
    private var frameworkTask: Task<FinApplet, FrameworkInfo, ApiError>? = null
    private var downloadAppletTask: DownloadAppletTask? = null

    fun setAppletInfoTask(task: Task<Unit, FinApplet, ApiError>) = apply {
        appletInfoTask = task
    }

    fun setFrameworkTask(task: Task<FinApplet, FrameworkInfo, ApiError>) = apply {
        frameworkTask = task
    }

    fun setDownloadAppletTask(task: DownloadAppletTask) = apply {
        downloadAppletTask = task
    }

    fun start(listener: Listener) {
        if (appletInfoTask == null || frameworkTask == null || downloadAppletTask == null) {
            throw IllegalStateException("You must call setGetAppletInfoTask, setGetFrameworkTask and setDownloadAppletTask before start")
        }

        FinAppTrace.d(TAG, "getAppletInfoTask before execute")
        executor.execute {
            FinAppTrace.d(TAG, "getAppletInfoTask execute")
            appletInfoTask!!.execute(Unit).onValue { applet ->
                FinAppTrace.d(TAG, "getAppletInfoTask execute success")
                // Counted down once by the framework task and once by the download task
                val cd = CountDownLatch(2)
                // These holders are written by the worker threads and read only after cd.await();
                // the latch's countDown/await ordering makes those writes visible to the reader.
                var frameworkHolder: ValueHolder<FrameworkInfo, ApiError>? =
                    null
                var downloadHolder: ValueHolder<AppletStats, ApiError>? = null

                FinAppTrace.d(TAG, "getFrameworkTask before execute")
                executor.execute {
                    try {
                        frameworkHolder = frameworkTask!!.execute(applet)
                        FinAppTrace.d(TAG, "getFrameworkTask execute result $frameworkHolder")
                    } catch (t: Throwable) {
                        frameworkHolder =
                            ValueHolder<FrameworkInfo, ApiError>(null, ApiError(t.localizedMessage ?: "", t.localizedMessage ?: ""))
                        FinAppTrace.d(TAG, "getFrameworkTask execute Throwable $frameworkHolder")
                    } finally {
                        FinAppTrace.d(TAG, "getFrameworkTask execute cd.countDown()")
                        cd.countDown()
                    }
                }

                FinAppTrace.d(TAG, "downloadAppletTask before execute")
                executor.execute {
                    try {
                        downloadHolder = downloadAppletTask!!.execute(applet)
                        FinAppTrace.d(TAG, "downloadAppletTask execute result $downloadHolder")
                    } catch (t: Throwable) {
                        downloadHolder =
                            ValueHolder<AppletStats, ApiError>(null, ApiError.withError(t.localizedMessage ?: ""))
                        FinAppTrace.d(TAG, "downloadAppletTask execute Throwable $downloadHolder")
                    } finally {
                        FinAppTrace.d(TAG, "downloadAppletTask execute cd.countDown()")
                        cd.countDown()
                    }
                }

                // This blocks the pool thread that ran the info task, not the main thread.
                cd.await()
                FinAppTrace.d(TAG, "await $frameworkHolder, $downloadHolder")
                MainHandler.get().post {
                    // Both succeeded calls onSuccess; only the download succeeded calls
                    // onFrameworkError; only the framework succeeded calls onDownloadError; if
                    // both failed, only the framework error is reported and the download error is
                    // dropped.
                    val frameworkSuccess = frameworkHolder?.hasValue() == true
                    val downloadSuccess = downloadHolder?.hasValue() == true
                    if (frameworkSuccess && downloadSuccess) {
                        listener.onSuccess(
                            applet = applet,
                            info = frameworkHolder!!.value!!,
                            stats = downloadHolder!!.value!!
                        )
                    } else if (downloadSuccess) {
                        listener.onFrameworkError(
                            frameworkHolder?.error ?: frameworkFailure()
                        )
                    } else if (frameworkSuccess) {
                        listener.onDownloadError(downloadHolder?.error ?: appletFailure())
                    } else {
                        listener.onFrameworkError(
                            frameworkHolder?.error ?: frameworkFailure()
                        )
                    }
                }
            }
        }
    }

    private fun frameworkFailure(): ApiError {
        return ApiError("获取基础库失败", "获取基础库失败")
    }

    /**
     * The message is filled in with the applet wording from the current finAppConfig, so it is
     * rebuilt on each call.
     */
    private fun appletFailure(): ApiError {
        val text = MimeTypeUtils.fillAppletText("获取小程序失败", AppSessionHelper.finAppConfig.appletText)
        return ApiError(text, text)
    }

    internal interface Listener {
        fun onSuccess(
            applet: FinApplet,
            info: FrameworkInfo,
            stats: AppletStats
        )

        fun onFrameworkError(error: ApiError)
        fun onDownloadError(error: ApiError)
    }

    /**
     * A unit of work that computes a ValueHolder and also notifies its own callbacks; the holder
     * is returned so ParallelGetter can combine results.
     */
    internal abstract class Task<P, R, E> {
        abstract fun perform(input: P): ValueHolder<R, E>
        abstract fun onSuccess(result: R)
        abstract fun onError(error: E)

        /**
         * perform runs on the calling thread, while onSuccess or onError is posted to the main
         * thread. A holder without a value must carry an error, since onError is given error!!.
         */
        fun execute(
            input: P
        ): ValueHolder<R, E> {
            val holder = perform(input)
            if (holder.hasValue()) {
                MainHandler.get().post {
                    onSuccess(holder.value!!)
                }
            } else {
                MainHandler.get().post {
                    onError(holder.error!!)
                }
            }
            return holder
        }
    }

    /**
     * A download Task whose perform either fetches one whole package or reports a subpackaged
     * applet.
     */
    internal abstract class DownloadAppletTask : Task<FinApplet, AppletStats, ApiError>() {
        abstract fun onDownloaded(applet: FinApplet, isSuccess: Boolean, error: ApiError?)
        abstract fun download(applet: FinApplet): ValueHolder<File, ApiError>

        override fun perform(input: FinApplet): ValueHolder<AppletStats, ApiError> {
            // A null or empty package list means a single package: it is downloaded here and
            // onDownloaded is posted with the outcome. Otherwise nothing is downloaded and success
            // is returned at once with isSubPackaged true.
            return if (input.packages.isNullOrEmpty()) {
                val holder = download(input)
                MainHandler.get().post {
                    onDownloaded(input, holder.hasValue(), holder.error)
                }
                if (holder.hasValue()) ValueHolder(
                    AppletStats(
                        isSubPackaged = false,
                        file = holder.value
                    ),
                    null
                ) else ValueHolder(null, holder.error)
            } else {
                ValueHolder(
                    AppletStats(isSubPackaged = true, file = null),
                    null
                )
            }
        }
    }

    /**
     * file is non-null only for a single package whose download succeeded; for subpackaged applets
     * it is always null.
     */
    data class AppletStats(
        val isSubPackaged: Boolean,
        val file: File?
    )

    companion object {
        private const val TAG = "ParallelGetter"
    }
}

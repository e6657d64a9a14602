package com.syvonix.lib.applet.utils

import android.app.Activity
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.base.BaseActivity
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

/** What a running task sees of its chain: whether its result is still wanted. */
interface AsyncContext {
    val isCancelled: Boolean
}

/**
 * Runs a task off the main thread and hands its result, or what it threw, to the main thread,
 * unless the activity the chain is bound to is gone by then. onStart and onComplete run on the
 * task's thread, before and after it.
 */
class AsyncChain<R> private constructor(private val task: (AsyncContext) -> R) : AsyncContext {

    private var onStart: (() -> Unit)? = null
    private var onSuccess: ((R) -> Unit)? = null
    private var onError: ((Throwable) -> Unit)? = null
    private var onComplete: (() -> Unit)? = null
    private var activity: WeakReference<Activity>? = null

    /** Whether the bound activity is finishing or gone, so the result is no longer wanted. */
    override val isCancelled: Boolean
        get() = activity?.let { ref -> ref.get()?.let { it.isFinishing || it.isDestroyed } ?: true } ?: false

    fun onStart(action: () -> Unit) = apply { onStart = action }

    fun onSuccess(action: (R) -> Unit) = apply { onSuccess = action }

    fun onError(action: (Throwable) -> Unit) = apply { onError = action }

    fun onComplete(action: () -> Unit) = apply { onComplete = action }

    fun bindTo(activity: BaseActivity) = apply { this.activity = WeakReference(activity) }

    fun start() {
        executor.execute {
            onStart?.invoke()
            val result = try {
                Result.success(task(this))
            } catch (e: Exception) {
                FinAppTrace.e(TAG, "task failed: $e")
                Result.failure(e)
            }
            MainHandler.get().post {
                if (!isCancelled) result.fold({ onSuccess?.invoke(it) }, { onError?.invoke(it) })
            }
            onComplete?.invoke()
        }
    }

    companion object {
        private const val TAG = "AsyncChain"
        private val executor = Executors.newCachedThreadPool()

        fun <R> create(task: (AsyncContext) -> R) = AsyncChain(task)
    }
}

/** Runs the task as an [AsyncChain], which [AsyncChain.start] starts. */
fun <R> doAsync(task: () -> R) = AsyncChain.create { task() }

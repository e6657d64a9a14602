package com.syvonix.lib.applet.utils

import android.app.Activity
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.base.BaseActivity
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

/**
 * Runs a step off the main thread and hands its result to the main thread, unless the activity
 * the chain is bound to is gone by then.
 */
class AsyncChain<I, R> private constructor(private val input: I, private val step: (AsyncChain<*, *>, I) -> R) {

    private var onResult: ((R) -> Unit)? = null
    private var activity: WeakReference<Activity>? = null

    /** Whether the bound activity is finishing or gone, so the result is no longer wanted. */
    val isCancelled: Boolean
        get() = activity?.let { ref -> ref.get()?.let { it.isFinishing || it.isDestroyed } ?: true } ?: false

    fun onResult(action: (R) -> Unit) = apply { onResult = action }

    fun bindTo(activity: BaseActivity) = apply { this.activity = WeakReference(activity) }

    fun execute() {
        executor.execute {
            val result = try {
                step(this, input)
            } catch (e: Exception) {
                FinAppTrace.e(TAG, "step failed: $e")
                return@execute
            }
            MainHandler.get().post { if (!isCancelled) onResult?.invoke(result) }
        }
    }

    companion object {
        private const val TAG = "AsyncChain"
        private val executor = Executors.newCachedThreadPool()

        fun <I, R> start(input: I, step: (AsyncChain<*, *>, I) -> R) = AsyncChain(input, step)
    }
}

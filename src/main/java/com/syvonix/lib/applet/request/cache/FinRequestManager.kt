/*
 * Coalesces requests that share a key so that only one of them is run, and holds the others in
 * per-key lists under the manager's lock. Callers enqueue a request, then report its outcome by
 * passing the same FinRequest to dispatchSuccess or dispatchFailure.
 */
package com.syvonix.lib.applet.request.cache

import com.syvonix.lib.applet.client.FinAppTrace

class FinRequestManager<T> {

    /**
     * Per-key waiting lists, where index 0 is the request in flight.
     */
    private val finRequestCache: HashMap<String, MutableList<FinRequest<T>>> by lazy {
        HashMap<String, MutableList<FinRequest<T>>>()
    }

    // Only the first request for a key is actually executed; later ones with the same key
    // wait in the cache and are answered together with it.
    fun enqueue(finRequest: FinRequest<T>, request: () -> Unit) {
        val key = finRequest.key
        var finRequests: MutableList<FinRequest<T>>?
        var hasRequest: Boolean
        synchronized(this) {
            finRequests = finRequestCache[key]
            if (null == finRequests) {
                finRequests = ArrayList()
                finRequestCache[key] = finRequests!!
            }
            // Checked before adding, so only the first request for a key sees false.
            hasRequest = finRequests!!.isNotEmpty()
            finRequests!!.add(finRequest)
        }
        if (!hasRequest) {
            request()
        }
    }

    fun dispatchSuccess(finRequest: FinRequest<T>, result: T, delayMillis: Long = 0) {
        FinAppTrace.d(TAG, "onRequestWithoutDuplicateSuccess finRequest : $finRequest")
        val key = finRequest.key
        var finRequests: MutableList<FinRequest<T>>?
        synchronized(this) {
            finRequests = finRequestCache[key]
            FinAppTrace.d(TAG, "onRequestWithoutDuplicateSuccess finRequests : $finRequests")
            if (finRequests?.isNotEmpty() == true) {
                finRequests!!.remove(finRequest)
            }
            // Dropping the key means later enqueues start a fresh request rather than join this
            // finished one.
            finRequestCache.remove(key)
            FinAppTrace.d(TAG, "onRequestWithoutDuplicateSuccess finRequestCache : $finRequestCache")
        }
        // Callbacks run outside the lock: the dispatched request is answered first, then each
        // former waiter.
        finRequest.callback?.onSuccess(result)
        if (finRequests != null) {
            finRequests!!.forEach {
                it.callback?.onSuccess(result)
                // With delayMillis 100 and three waiters, the caller sleeps 300 ms, once after
                // each callback.
                if (delayMillis > 0) {
                    try {
                        Thread.sleep(delayMillis)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            finRequests!!.clear()
        }
    }

    // On failure the next waiting request with the same key is handed to [action] to be retried.
    fun dispatchFailure(
        errorCode: Int,
        error: String,
        finRequest: FinRequest<T>,
        action: (FinRequest<T>) -> Unit
    ) {
        FinAppTrace.d(TAG, "onRequestWithoutDuplicateFailure finRequest : $finRequest")
        val key = finRequest.key
        var finRequests: MutableList<FinRequest<T>>?
        var nextFinRequest: FinRequest<T>?
        synchronized(this) {
            finRequests = finRequestCache[key]
            FinAppTrace.d(TAG, "onRequestWithoutDuplicateFailure finRequests : $finRequests")
            if (finRequests?.isNotEmpty() == true) {
                finRequests!!.remove(finRequest)
            }
            // The key is removed only when no request is left; otherwise the others keep waiting.
            if (finRequests.isNullOrEmpty()) {
                nextFinRequest = null
                finRequestCache.remove(key)
            } else {
                // The next request stays in the list as the in-flight entry until its own dispatch
                // removes it.
                nextFinRequest = finRequests!![0]
                FinAppTrace.d(TAG, "onRequestWithoutDuplicateFailure nextFinRequest : $nextFinRequest")
            }
        }
        // Waiters get no onError; each is answered only when its own request is dispatched.
        finRequest.callback?.onError(errorCode, error)
        nextFinRequest?.let(action)
    }

    companion object {
        private const val TAG = "FinRequestManager"
    }

}

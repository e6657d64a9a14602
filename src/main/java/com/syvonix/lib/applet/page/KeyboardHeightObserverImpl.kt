/*
 * Debounces keyboard height reports coming from a KeyboardHeightProvider. Each onHeightChanged
 * cancels the pending post and schedules postHeightTask again 50 ms later on the main handler.
 * Only the last height in a burst therefore reaches onKeyboardShown or onKeyboardHidden, which
 * subclasses override. attach registers this observer with a provider, and unregister removes it.
 */
package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.utils.MainHandler

open class KeyboardHeightObserverImpl : KeyboardObserver {

    private var heightProvider: KeyboardHeightProvider? = null

    private var postPending = false
    private var pendingHeight = -1

    /**
     * Any height above 0 counts as shown, and 0 counts as hidden. The showing flag passed to
     * onHeightChanged is not consulted.
     */
    private val postHeightTask = Runnable {
        if (pendingHeight > 0) {
            onKeyboardShown(pendingHeight)
        } else {
            onKeyboardHidden(pendingHeight)
        }
        postPending = false
    }

    override fun onLayoutChanged(lastOrientation: Int, orientation: Int) {
        super.onLayoutChanged(lastOrientation, orientation)
    }

    override fun onHeightChanged(height: Int, orientation: Int, showing: Boolean) {
        if (postPending) {
            MainHandler.get()
                .removeCallbacks(postHeightTask)
        }
        MainHandler.get().postDelayed(postHeightTask, 50)
        postPending = true
        // The task reads pendingHeight only when it fires, so a newer call that overwrites the
        // value within the 50 ms window wins.
        pendingHeight = height
    }

    fun attach(heightProvider: KeyboardHeightProvider) {
        this.heightProvider = heightProvider
        heightProvider.addObserver(this)
    }

    fun unregister() {
        heightProvider?.removeObserver(this)
        heightProvider = null
    }

    open fun onKeyboardShown(height: Int) {
    }

    open fun onKeyboardHidden(height: Int) {
    }
}

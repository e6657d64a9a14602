package com.syvonix.lib.applet.page.components.input

import com.syvonix.lib.applet.page.KeyboardObserver

/**
 * Binds an InputEditText2, forwards its events to the page, and observes keyboard changes.
 */
internal interface InputPresenter : KeyboardObserver {
    val editText: InputEditText2
    fun bindEditText(editText: InputEditText2)
    fun getInputId(): Long
    fun onPause()
    fun onResume()
    fun onDestroy()
    fun refresh()
    fun dispatchEvent(name: String)
    fun dispatchEventWithData(name: String, data: String)
    fun sendToPage(name: String, data: String)
    fun evaluateScript(name: String, data: String)
    fun clearInput()
    fun sendCustomEvent(name: String, data: String)
    fun getCursorRange(): Pair<Int, Int>?

}

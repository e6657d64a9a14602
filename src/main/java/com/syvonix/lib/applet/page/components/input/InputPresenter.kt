/*
 * Declares the contract for a presenter that owns one PageInputEditText, forwards its events, data
 * and scripts to the page, and follows keyboard changes through KeyboardObserver. Implementers
 * also receive pause, resume and destroy lifecycle calls and report the cursor range, which may be
 * null.
 */
package com.syvonix.lib.applet.page.components.input

import com.syvonix.lib.applet.page.KeyboardObserver

/**
 * Binds an PageInputEditText, forwards its events to the page, and observes keyboard changes.
 */
internal interface InputPresenter : KeyboardObserver {
    val editText: PageInputEditText
    fun bindEditText(editText: PageInputEditText)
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

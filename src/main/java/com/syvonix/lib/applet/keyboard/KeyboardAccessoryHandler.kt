/*
 * Declares the operations a page uses to insert, update, remove, show and hide keyboard accessory
 * views keyed by input id, and to read their tallest visible height.
 */
package com.syvonix.lib.applet.keyboard

interface KeyboardAccessoryHandler {

    fun onDestroy()

    fun insertKeyboardAccessory(index: Int, paramsJson: String?, callbackId: String?)

    fun getKeyboardAccessoryView(inputId: Long): KeyboardAccessoryView?

    fun updateKeyboardAccessory(paramsJson: String?, callbackId: String?)

    fun removeKeyboardAccessory(paramsJson: String?, callbackId: String?)

    fun showKeyboardAccessory(inputId: Long, bottomMargin: Int): Boolean

    fun hideKeyboardAccessory(inputId: Long)

    fun getMaxVisibleHeight(): Int

}

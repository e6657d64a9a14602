/*
 * Declares how a host sets and reads the input mode, exposes its TextAreaConfirmBar editor and
 * hides the keyboard.
 */
package com.syvonix.lib.applet.page.components.input

internal interface KeyboardHost {

    fun setInputMode(mode: Int)

    fun getInputMode(): Int

    fun getEditor(): TextAreaConfirmBar

    fun hide()

}

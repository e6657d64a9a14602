package com.syvonix.lib.applet.model

/*
 * What a page sends to show or update its native input, textarea or keyboard accessory, as Gson
 * reads it: a field the page leaves out keeps its default here. Sizes are in dp.
 */

class Style {
    val color: String = "#000000"
    val textAlign: String = "left"
    val fontSize: Float = 16f
    val left: Float = 0f
    val top: Float = 0f
    val width: Float = 0f
    val height: Float = 0f
    val maxHeight: Float? = null
    val offsetTop: Float? = null
    val scrollY: Float? = null
    val marginBottom: Float = 0f
}

class PlaceholderStyle {
    val color: String = "#999999"
    val fontSize: Float = 16f
}

abstract class ShowParams {
    val inputId: Long? = null
    val adjustPosition: Boolean = true
    val maxLength: Int = 140
    val style: Style = Style()
    val placeholder: String = ""
    val placeholderStyle: PlaceholderStyle = PlaceholderStyle()
    val defaultValue: String = ""
    val selectionStart: Int = -1
    val selectionEnd: Int? = null
    val cursor: Int = -1
    val holdKeyboard: Boolean = false
    val data: Any? = null
}

class ShowKeyboardParams : ShowParams() {
    val password: Boolean? = null
    val type: String? = null
    val confirmType: String? = null
    val confirmHold: Boolean = false
}

class ShowTextAreaParams : ShowParams() {
    val autoHeight: Boolean = false
    val showConfirmBar: Boolean = true
}

open class UpdateParams {
    val inputId: Long? = null
    val adjustPosition: Boolean? = null
    val placeholderStyle: PlaceholderStyle? = null
    val holdKeyboard: Boolean? = null
    val style: Style? = null
    val value: String? = null
    val cursor: Int? = null
}

class UpdateInputParams : UpdateParams() {
    val confirmHold: Boolean? = null
    val password: Boolean? = null
    val type: String? = null
    val confirmType: String? = null
}

class UpdateTextAreaParams : UpdateParams() {
    val showConfirmBar: Boolean? = null
    val autoHeight: Boolean? = null
}

data class KeyboardAccessoryStyle(val height: Float? = null)

/** A cover-view strip shown above the keyboard of the input [inputId]. */
data class KeyboardAccessoryParams(val inputId: Long = 0, val id: String? = null, val style: KeyboardAccessoryStyle? = null)

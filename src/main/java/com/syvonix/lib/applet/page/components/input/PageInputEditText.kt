/*
 * Extends the input edit text with a page input id, an editor type and a small display state. The
 * two-argument constructor leaves the view unbound, with id -1 and no type, in the idle state. The
 * three-argument one binds both and starts in pre-show. After construction the state changes only
 * through markShow and markComplete, and nothing sets it back to idle or pre-show.
 */
package com.syvonix.lib.applet.page.components.input

import android.content.Context
import android.util.AttributeSet

internal class PageInputEditText : InputEditText {

    enum class EditorType {
        INPUT,
        TEXTAREA
    }

    enum class EditState {
        IDLE,
        PRE_SHOW,
        SHOW,
        COMPLETE
    }

    var inputId: Long = -1L
    lateinit var type: EditorType
        private set
    private var customKeyboard: Boolean = false
    private var state: EditState = EditState.IDLE

    constructor(context: Context, attributeSet: AttributeSet? = null) : super(context, attributeSet)

    constructor(context: Context, inputId: Long, type: EditorType) : this(context) {
        this.inputId = inputId
        this.type = type
        this.state = EditState.PRE_SHOW
    }

    /**
     * Bound needs both a real id and a set type; reading type while unbound would throw.
     */
    fun isBound(): Boolean {
        return inputId != -1L && this::type.isInitialized
    }

    fun isCustomKeyboard(): Boolean {
        return this.customKeyboard
    }

    fun setCustomKeyboard(customKeyboard: Boolean) {
        this.customKeyboard = customKeyboard
    }

    fun isPreShow(): Boolean {
        return this.state == EditState.PRE_SHOW
    }

    fun isShow(): Boolean {
        return this.state == EditState.SHOW
    }

    fun isComplete(): Boolean {
        return this.state == EditState.COMPLETE
    }

    fun markComplete() {
        this.state = EditState.COMPLETE
    }

    fun markShow() {
        this.state = EditState.SHOW
    }
}

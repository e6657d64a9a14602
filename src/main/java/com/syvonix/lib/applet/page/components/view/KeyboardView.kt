/*
 * Provides an in-app numeric keyboard that edits whichever EditText is assigned to editText, so
 * that field must be set before show is called. Tapping a key inserts the character stored in its
 * tag at the current selection, and the delete key sends a delete key event. Holding delete
 * repeats it through a Timer whose state is kept in Ref holders shared with TouchListener. show
 * suppresses the system keyboard and reports the keyboard height to keyboardHeightObserver once
 * the view is laid out, and hide reports a height of zero.
 */
package com.syvonix.lib.applet.page.components.view

import android.annotation.SuppressLint
import android.content.Context
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.page.KeyboardObserver
import kotlin.jvm.internal.Ref
import java.lang.reflect.Method
import java.util.Timer
import java.util.TimerTask
import kotlin.math.pow
import kotlin.math.sqrt

@SuppressLint("ClickableViewAccessibility")
class KeyboardView(context: Context) : FrameLayout(context) {
    var keyboardHeightObserver: KeyboardObserver? = null
    var editText: EditText? = null

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.fin_applet_layout_id_keyboard, this)

        // A clickable panel consumes taps on empty keyboard space so they do not reach views
        // underneath.
        findViewById<LinearLayout>(R.id.keyboard)!!.apply {
            isClickable = true
        }

        findViewById<ImageView>(R.id.ivClose)!!.apply {
            setOnClickListener {
                hide()
            }
        }

        listOf(
            findViewById<TextView>(R.id.b1),
            findViewById(R.id.b2),
            findViewById(R.id.b3),
            findViewById(R.id.b4),
            findViewById(R.id.b5),
            findViewById(R.id.b6),
            findViewById(R.id.b7),
            findViewById(R.id.b8),
            findViewById(R.id.b9),
            findViewById(R.id.b0),
            findViewById(R.id.bX),
            findViewById<ImageView>(R.id.bdel),
        ).forEach {
            it!!.setOnClickListener {
                // The tag holds a character code as decimal text, with -1 meaning delete; for
                // example bX tagged "46" inserts '.'.
                when (val code = it.tag.toString().toInt()) {
                    -1 -> {
                        sendKeyDown(KeyEvent.KEYCODE_DEL)
                    }
                    else -> {
                        insertChar(code)
                    }
                }
            }
        }

        // The Ref holders outlive a single touch event, so the down point and the running timer
        // survive between DOWN, MOVE and UP.
        val downX = Ref.FloatRef()
        downX.element = 0f
        val downY = Ref.FloatRef()
        downY.element = 0f
        val repeating = Ref.BooleanRef()
        repeating.element = false
        val repeatTimer = Ref.ObjectRef<Timer>()
        repeatTimer.element = null

        findViewById<ImageView>(R.id.bdel)!!.setOnTouchListener(TouchListener(downX, downY, repeating, repeatTimer))
    }

    fun getKeyboardHeight(): Int {
        return findViewById<LinearLayout>(R.id.keyboard)!!.height
    }

    fun setKeyboardType(type: String) {
        findViewById<TextView>(R.id.bX)!!.apply {
            // Any other type string leaves bX unchanged, and "number" disables the key without
            // touching its tag.
            when (type) {
                "idcard" -> {
                    text = "X"
                    tag = "88"
                    isEnabled = true
                }
                "number" -> {
                    text = ""
                    isEnabled = false
                }
                "digit" -> {
                    text = "."
                    tag = "46"
                    isEnabled = true
                }
            }
        }
    }

    private fun insertChar(code: Int) {
        val obj = editText ?: return
        val start = obj.selectionStart
        val end = obj.selectionEnd
        // Replacing the start..end range overwrites a selection, or inserts at the cursor when
        // start equals end.
        obj.text?.replace(start, end, code.toChar().toString())
    }

    private fun sendKeyDown(keyCode: Int, action: Int = 0) {
        val obj = editText ?: return
        // Delete events are skipped on empty text, which also makes the held-delete repeats
        // harmless once the text is cleared.
        if (obj.text.isNotEmpty()) {
            obj.onKeyDown(keyCode, KeyEvent(action, keyCode))
        }
    }

    fun show() {
        editText?.let {
            it.hideSystemInputMethod()
        }

        editText?.let {
            disableSoftInput(it)
        }

        editText?.isFocusable = true
        editText?.isFocusableInTouchMode = true
        // Focusing the field is what allows the keyboard to appear, because the panel is shown
        // only if focus was actually gained.
        editText?.requestFocus()

        if (editText?.hasFocus() == true) {
            visibility = VISIBLE
            // Posting defers the height read until after layout, since the panel was just made
            // visible and would otherwise report its old height.
            post {
                keyboardHeightObserver?.onHeightChanged(getKeyboardHeight(), 0, true)
            }
        }
    }

    fun hide() {
        // This guard keeps repeated hide calls from sending duplicate zero-height notifications.
        if (visibility == VISIBLE) {
            visibility = GONE
            keyboardHeightObserver?.onHeightChanged(0, 0, false)
        }
    }

    private fun disableSoftInput(editText: EditText) {
        try {
            val cls = EditText::class.java
            // Reflection turns off the system keyboard on focus, and if that fails the catch
            // clears inputType so no system keyboard is requested.
            val method: Method = cls.getMethod(
                "setShowSoftInputOnFocus",
                Boolean::class.javaPrimitiveType
            )
            method.isAccessible = true
            method.invoke(editText, false)
        } catch (e: Exception) {
            editText.inputType = InputType.TYPE_NULL
        }
    }

    fun View.hideSystemInputMethod() {
        val input = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        input.hideSoftInputFromWindow(windowToken, 0)
    }

    private inner class TouchListener(
        private val downX: Ref.FloatRef,
        private val downY: Ref.FloatRef,
        private val repeating: Ref.BooleanRef,
        private val repeatTimer: Ref.ObjectRef<Timer>
    ) : View.OnTouchListener {

        override fun onTouch(view: View, event: MotionEvent): Boolean {
            // A fresh StopRepeatAction per event is enough because it only resets the shared Ref
            // state.
            val stopRepeat = StopRepeatAction()

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    downX.element = event.x
                    downY.element = event.y
                    repeatTimer.element = Timer()
                    // Deletes repeat 500 ms after press and then every 150 ms; for example,
                    // holding for 1 s fires them at 500, 650, 800 and 950 ms.
                    repeatTimer.element?.schedule(RepeatTask(view), 500, 150L)
                }
                MotionEvent.ACTION_MOVE -> {
                    val distance = sqrt(
                        (event.x - downX.element).pow(2) + (event.y - downY.element).pow(2)
                    )

                    // For example, moving by 9 and 12 pixels gives exactly 15, which keeps
                    // repeating, while any farther drift stops it.
                    if (distance > 15f) {
                        stopRepeat.invoke()
                    }
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    stopRepeat.invoke()
                }
            }
            // Returning false leaves the view's normal click handling in place, so a plain tap
            // still deletes one character.
            return false
        }

        inner class RepeatTask(private val view: View) : TimerTask() {
            override fun run() {
                // The timer runs on a background thread, so the delete is posted to the view's UI
                // thread.
                view.post(PostClickRunnable())
            }

            inner class PostClickRunnable : Runnable {
                override fun run() {
                    sendKeyDown(KeyEvent.KEYCODE_DEL)
                }
            }
        }

        inner class StopRepeatAction : () -> Unit {
            override fun invoke() {
                downX.element = 0f
                downY.element = 0f
                repeating.element = false
                // Cancel stops further scheduled runs, and clearing the field lets the next press
                // start a new timer.
                repeatTimer.element?.cancel()
                repeatTimer.element = null
            }
        }
    }
}

/*
 * Hides the soft keyboard when a touch moves vertically more than 10 px from where it went down,
 * and consumes every touch it receives.
 */
package com.syvonix.lib.applet.keyboard

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.utils.KeyboardUtils

class KeyboardDismissLayout constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Null until the first ACTION_DOWN, then holds the y of the latest down. For example, a down
     * at y=100 and a move to y=112 give an offset of 12, which hides the keyboard on each such
     * event.
     */
    private var startY: Float? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        val action = event?.action

        when {

            // 按下之后，记录起始触摸点Y坐标
            action == MotionEvent.ACTION_DOWN -> {
                startY = event?.y
            }

            // 移动、抬起或取消时，纵向位移超过10则隐藏软键盘
            action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_MOVE -> {
                val startTy = startY
                if (startTy != null) {
                    val offsetY = Math.abs(event!!.y - startTy)
                    if (offsetY > 10) {
                        KeyboardUtils.hideSoftInput(context)
                    }
                }
            }
        }
        // Returning true claims the gesture, so the later move and up events arrive here.
        return true
    }

}

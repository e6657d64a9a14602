package com.syvonix.lib.applet.page.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R

/** The applet's capsule at the top right: its more button and its close button. */
class CapsuleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val moreButton = button(R.string.fin_applet_more)
    private val closeButton = button(R.string.fin_applet_close)

    /** The more and close buttons together: the menu button the applet measures. */
    val buttonContainer = LinearLayout(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        buttonContainer.orientation = HORIZONTAL
        buttonContainer.addView(moreButton)
        buttonContainer.addView(closeButton)
        addView(buttonContainer)
        setButtonStyle("dark")
    }

    private fun button(text: Int) = TextView(context).apply {
        setText(text)
        gravity = Gravity.CENTER
        val padding = (8 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding / 2, padding, padding / 2)
    }

    fun setButtonsVisible(moreVisible: Boolean, closeVisible: Boolean) {
        moreButton.visibility = if (moreVisible) View.VISIBLE else View.GONE
        closeButton.visibility = if (closeVisible) View.VISIBLE else View.GONE
    }

    fun setOnMoreButtonClickListener(listener: () -> Unit) {
        moreButton.setOnClickListener { listener() }
    }

    fun setOnCloseButtonClickListener(listener: () -> Unit) {
        closeButton.setOnClickListener { listener() }
    }

    /** "light" for light buttons on a dark bar; anything else for dark buttons on a light one. */
    fun setButtonStyle(style: String) {
        val light = style == "light"
        val textColor = if (light) Color.WHITE else Color.BLACK
        moreButton.setTextColor(textColor)
        closeButton.setTextColor(textColor)
        setBackgroundColor(if (light) 0x66000000 else 0x66FFFFFF)
    }
}

/*
 * Helpers that measure view geometry and text, and that keep one delayed callback per view.
 * Relative positions add each view's left or top offset while walking up the parent chain. Line
 * counting rebuilds a StaticLayout from the TextView's own text settings: it uses the builder on
 * API 23 and above and the deprecated constructor below that. postDelayWithRemember stores its
 * runnable in a view tag so that cancelRememberedPostDelayed can remove it. Each new post cancels
 * the pending one, so only the latest callback runs.
 */
package com.syvonix.lib.applet.display

import android.annotation.TargetApi
import android.graphics.Point
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.view.View
import android.widget.TextView

import com.syvonix.lib.applet.R

internal fun View.getRelativeLeftTo(rootId: Int): Int {
    // The walk stops at a parent whose id is rootId, or at a parent that is not a View, so the
    // result is measured from the top of the hierarchy if no ancestor has rootId. For example,
    // left 10 inside a parent at left 20 that sits directly in the root gives 30.
    return if (parent is View && (parent as View).id != rootId) {
        left + (parent as View).getRelativeLeftTo(rootId)
    } else {
        left
    }
}

internal fun View.getRelativeTopTo(rootId: Int): Int {
    return if (parent is View && (parent as View).id != rootId) {
        top + (parent as View).getRelativeTopTo(rootId)
    } else {
        top
    }
}

internal fun View.getRelativePositionTo(rootId: Int): Point {
    return Point(getRelativeLeftTo(rootId), getRelativeTopTo(rootId))
}

internal fun View.isVisible(): Boolean {
    return visibility == View.VISIBLE
}

@TargetApi(Build.VERSION_CODES.M)
private fun TextView.buildStaticLayout(textViewWidth: Int): StaticLayout {
    // A maxLines value of -1 is treated as no limit.
    val builder = StaticLayout.Builder.obtain(text, 0, text.length, paint, textViewWidth)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
            .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
            .setIncludePad(includeFontPadding)
            .setBreakStrategy(breakStrategy)
            .setHyphenationFrequency(hyphenationFrequency)
            .setMaxLines(if (maxLines == -1) Integer.MAX_VALUE else maxLines)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        builder.setJustificationMode(justificationMode)
    }
    // Ellipsizing is applied only when the text is not editable (keyListener is null), and it uses
    // the full layout width.
    if (ellipsize != null && keyListener == null) {
        builder.setEllipsize(ellipsize)
            .setEllipsizedWidth(textViewWidth)
    }
    return builder.build()
}

private fun TextView.createStaticLayout(textViewWidth: Int): StaticLayout {
    @Suppress("DEPRECATION")
    return StaticLayout(text, 0, text.length, paint, textViewWidth, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, includeFontPadding, ellipsize, textViewWidth)
}

internal fun TextView.getTextLineCount(width: Int): Int {
    // The compound padding includes drawables, so the layout wraps at the same width as the
    // TextView's text area.
    val textViewWidth = width - compoundPaddingLeft - compoundPaddingRight
    val staticLayout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        buildStaticLayout(textViewWidth)
    } else {
        createStaticLayout(textViewWidth)
    }
    val lineCount = staticLayout.lineCount
    // This clamp matters on the pre-23 path, where the constructor does not apply maxLines; for
    // example, maxLines 3 with a 5-line layout returns 3.
    return if (maxLines != -1 && maxLines <= lineCount) maxLines else lineCount
}

internal fun TextView.getCursorLine(): Int {
    val start = selectionStart
    // A selectionStart of -1 means there is no cursor.
    if (start == -1) {
        return -1
    }
    // The layout is null until the view has been laid out, and the method then returns -1.
    val layout = layout
    if (layout != null) {
        val line = layout.getLineForOffset(start)
        // lineForOffset 从 0 开始计数，编辑器从 1 开始计数
        return line + 1
    }
    return -1
}

internal fun View.cancelRememberedPostDelayed() {
    // The tag slot holds a single runnable, so each view tracks only one pending callback.
    val runnable = getTag(R.id.fin_applet_delay_runnable) as? Runnable
    if (runnable != null) {
        removeCallbacks(runnable)
        setTag(R.id.fin_applet_delay_runnable, null)
    }
}

internal fun View.postDelayWithRemember(delayMillis: Long, callback: Runnable) {
    // Cancelling first debounces repeated calls: only the most recent callback fires.
    cancelRememberedPostDelayed()
    // The wrapper clears the tag before running the callback, so a later cancel will not target a
    // callback that has already run, and the callback can post again.
    val runnable = Runnable {
        setTag(R.id.fin_applet_delay_runnable, null)
        callback.run()
    }
    setTag(R.id.fin_applet_delay_runnable, runnable)
    postDelayed(runnable, delayMillis)
}

/*
 * Keeps this frame layout shown only while it holds covers: a hierarchy listener makes it VISIBLE
 * when a Cover child is added and GONE once the last child of any kind is removed.
 */
package com.syvonix.lib.applet.cover

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

internal class CoverContainer(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View) {
                updateVisibility(child)
            }

            override fun onChildViewRemoved(parent: View?, child: View) {
                updateEmptyState()
            }
        })
    }

    private fun updateVisibility(view: View) {
        // Adding a plain child that is not a Cover leaves the visibility as it was.
        if (view is Cover<*>) {
            visibility = View.VISIBLE
        }
    }

    private fun updateEmptyState() {
        if (childCount < 1) {
            visibility = View.GONE
        }
    }

}

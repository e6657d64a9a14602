/*
 * Places a cover view inside a parent layout and keeps its size, margins, background and
 * transforms in step with a CoverParams. attach stores the params, adds the cover, runs the
 * subclass's onAttach and then updateLayout; later changes call updateLayout directly.
 * updateLayout merges new values into iCover.coverParams, converts dp values to pixels and turns
 * the absolute position into margins relative to the enclosing cover or views. It ends by calling
 * onCoverParamsChanged, so subclasses react after the shared properties are set.
 */
package com.syvonix.lib.applet.cover

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.ViewParent
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.display.dp2pixels
import com.syvonix.lib.applet.display.MimeTypeUtils
import com.syvonix.lib.applet.display.SizeUtils
import com.syvonix.lib.applet.media.video.VideoView
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.utils.ColorUtil

abstract class BaseCover(
    val context: Context, val iCover: Cover<out BaseCover>, private val cover: FrameLayout
) {

    fun attach(parent: FrameLayout, coverParams: CoverParams) {
        iCover.coverParams = coverParams
        cover.tag = coverParams.viewId
        // When the parent is itself a Cover, adding is left to its addCover; otherwise the cover
        // fills the parent's width and wraps its content's height.
        if (parent is Cover<*>) {
            (parent as Cover<*>).addCover(iCover)
        } else {
            parent.addView(
                cover, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        onAttach(iCover.contentView)
        updateLayout(coverParams)
    }

    fun updateLayout(coverParams: CoverParams) {
        val sdkInt = Build.VERSION.SDK_INT
        // The rest of this method reads the merged stored params, not the argument; only the final
        // onCoverParamsChanged receives the argument itself.
        iCover.coverParams.update(coverParams)
        val position = iCover.coverParams.position
        if (position != null) {
            val w = position.width
            val h = position.height
            val l = position.left
            val t = position.top
            // The cast needs the cover to already hold FrameLayout layout params, as it does after
            // attach adds it to a FrameLayout parent.
            val params = cover.layoutParams as FrameLayout.LayoutParams
            params.width = context.dp2pixels(SizeUtils.toFloat(w))
            params.height = context.dp2pixels(SizeUtils.toFloat(h))
            var parentTop = 0
            var parentLeft = 0
            val parent: ViewParent?
            val parentCover = iCover.parentCover
            // A nested cover subtracts its parent cover's top and left, except when flagged
            // inKeyboardAccessory, where nothing is subtracted.
            if (parentCover is Cover<*>) {
                if (iCover.coverParams.inKeyboardAccessory == true) {
                    parentTop = 0
                    parentLeft = 0
                } else {
                    val parentCoverParams = parentCover.coverParams
                    val parentPosition = parentCoverParams.position
                    parentTop = context.dp2pixels(SizeUtils.toFloat(parentPosition?.top))
                    parentLeft = context.dp2pixels(SizeUtils.toFloat(parentPosition?.left))
                }
            } else {
                parent = iCover.contentView.parent
                val activity = context as? Activity
                val applet_player_window = activity?.findViewById<ViewGroup>(R.id.fin_applet_player_window)
                val videoView = applet_player_window as? VideoView
                // Margins of the enclosing views up to the web view are subtracted unless the player is full screen
                if (videoView == null || !videoView.isFullScreen()) {
                    var parentViewGroup = parent
                    while (parentViewGroup is View && parentViewGroup !is FinWebView) {
                        val parentView = (parentViewGroup as View)
                        val layoutParams = parentView.layoutParams
                        if (layoutParams is ViewGroup.MarginLayoutParams) {
                            parentLeft += layoutParams.leftMargin
                            parentTop += layoutParams.topMargin
                        }
                        parentViewGroup = parentView.parent
                    }
                }
            }
            // For example, if left converts to 200 px and the parent offset totals 30 px, the left
            // margin is 170 px; an offset larger than the position gives a negative margin.
            params.leftMargin = context.dp2pixels(SizeUtils.toFloat(l)) - parentLeft
            params.topMargin = context.dp2pixels(SizeUtils.toFloat(t)) - parentTop
        }
        val style = iCover.coverParams.style
        if (style != null) {
            val bgColor = style.bgColor
            val borderColor = style.borderColor
            val mBorderWidth = style.borderWidth
            val radius = style.borderRadius
            // A missing border color falls back to the default string before parsing; width and
            // radius are passed on in dp and converted in createBackground.
            cover.background = createBackground(bgColor, ColorUtil.parseColor(MimeTypeUtils.orDefault(borderColor,"#00000000")), SizeUtils.toFloat(mBorderWidth), SizeUtils.toFloat(radius))
            // From API 21 the view is clipped to its background outline, so children are cut to
            // the rounded corners.
            if (sdkInt >= 21) {
                cover.outlineProvider = ViewOutlineProvider.BACKGROUND
                cover.clipToOutline = true
            }
            val opacity = style.opacity
            val rotate = style.rotate
            val scaleX = style.scaleX
            val scaleY = style.scaleY
            if (scaleX != null) {
                cover.scaleX = scaleX.toFloat()
            }
            if (scaleY != null) {
                cover.scaleY = scaleY.toFloat()
            }
            if (rotate != null) {
                cover.rotation = rotate.toFloat()
            }
            if (opacity != null) {
                cover.alpha = opacity.toFloat()
            }
            val paddingList = style.padding
            // Padding needs at least four entries, read as top, right, bottom, left and reordered
            // into setPadding's left, top, right, bottom.
            if (paddingList != null && paddingList.size > 3) {
                cover.setPadding(
                    context.dp2pixels(paddingList[3]), context.dp2pixels(paddingList[0]),
                    context.dp2pixels(paddingList[1]), context.dp2pixels(paddingList[2])
                )
            }
        }
        val zIndex = iCover.coverParams.zIndex
        if (zIndex != null) {
            // The z-index is truncated first, so 2.7 becomes 2.0, and it is only applied from API
            // 21.
            val z = zIndex.toInt()
            if (sdkInt >= 21) {
                cover.z = z.toFloat()
            }
        }
        onCoverParamsChanged(coverParams)
        // Translation is cleared after the subclass callback so position comes only from the
        // margins set above.
        cover.translationX = 0.0f
        cover.translationY = 0.0f
        cover.requestLayout()
    }

    /**
     * Builds a rectangle whose corner radius and stroke width are converted from dp to pixels,
     * filled with the parsed background color.
     */
    private fun createBackground(bgColor: String, borderColor: Int, borderWidth: Float, borderRadius: Float): Drawable {
        val radiusPx = context.dp2pixels(borderRadius).toFloat()
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE
        drawable.cornerRadius = radiusPx
        drawable.setStroke(context.dp2pixels(borderWidth), borderColor)
        drawable.setColor(ColorUtil.parseColor(bgColor))
        return drawable
    }

    abstract fun onAttach(parent: FrameLayout)

    abstract fun onCoverParamsChanged(coverParams: CoverParams)
}

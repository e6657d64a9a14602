/*
 * Hosts native WebRTC video surfaces over a page, driven by insert, update and remove events sent
 * from the page. publishEvent rejects empty params and otherwise hands the event to EventHelper
 * together with the private handler and a license signature. The handler dispatches on the event
 * name, adds, resizes or removes the video's surface view, and replies through the page core's
 * callback with an ok or fail string. Audio events only get a null check and a reply. A hierarchy
 * listener shows the container when a child is added and hides it once the last child is gone.
 */
package com.syvonix.lib.applet.webrtc

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.FragmentActivity

import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.display.dp2pixels
import com.syvonix.lib.applet.license.digest.LicenseDigest
import com.syvonix.lib.applet.model.WebRTCVideo
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.EventHelper

import org.json.JSONException

@SuppressLint("ViewConstructor")
internal class WebRTCContainerView(activity: FragmentActivity, private val pageCore: PageCore) : FrameLayout(activity) {
    private val eventHandler = object : FinEventHandler {
        override fun invoke(event: String, callbackId: String?, data: Any?) {
            // Event names not listed here are ignored and get no callback at all.
            when (event) {
                "removeWebRTCAudio" -> removeWebRTCAudio(event, callbackId, data)
                "removeWebRTCVideo" -> removeWebRTCVideo(event, callbackId, data)
                "insertWebRTCAudio" -> insertWebRTCAudio(event, callbackId, data)
                "insertWebRTCVideo" -> insertWebRTCVideo(event, callbackId, data)
                "updateWebRTCAudio" -> updateWebRTCAudio(event, callbackId, data)
                "updateWebRTCVideo" -> updateWebRTCVideo(event, callbackId, data)
            }
        }

        private fun insertWebRTCVideo(event: String, callbackId: String?, data: Any?) {
            // Null data is answered with a fail string and no view work is done; every handler
            // below opens with the same guard.
            if (data == null) {
                pageCore.invokeCallbackHandler(callbackId, apiFailString(event))
                return
            }

            val video = data as WebRTCVideo

            // Size and margins come from the position through dp2pixels; without a position the
            // surface fills the whole container.
            val layoutParams = video.params.position?.run {
                FrameLayout.LayoutParams(
                    context.dp2pixels(width.toFloat()),
                    context.dp2pixels(height.toFloat())
                ).apply {
                    leftMargin = context.dp2pixels(left.toFloat())
                    topMargin = context.dp2pixels(top.toFloat())
                }
            } ?: FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )

            val surfaceView = video.surfaceView
            // Adding a child fires the hierarchy listener, which makes this container visible.
            addView(surfaceView, layoutParams)

            pageCore.invokeCallbackHandler(callbackId, apiOkString(event))
        }

        // Audio events have no view in this container, so they only confirm that the data is
        // non-null.
        private fun insertWebRTCAudio(event: String, callbackId: String?, data: Any?) {
            if (data == null) {
                pageCore.invokeCallbackHandler(callbackId, apiFailString(event))
                return
            }

            pageCore.invokeCallbackHandler(callbackId, apiOkString(event))
        }

        private fun updateWebRTCVideo(event: String, callbackId: String?, data: Any?) {
            if (data == null) {
                pageCore.invokeCallbackHandler(callbackId, apiFailString(event))
                return
            }

            // 避免频繁触发一样大小的requestLayout()
            val video = data as WebRTCVideo

            // Without a position nothing is changed, but the call still reports success.
            video.params.position?.let {
                val surfaceView = video.surfaceView

                // Expects the surface to have been added by insertWebRTCVideo, so that its layout
                // params are FrameLayout params.
                val surfaceViewLayoutParams = surfaceView.layoutParams as FrameLayout.LayoutParams

                val oldWidth = surfaceViewLayoutParams.width
                val oldHeight = surfaceViewLayoutParams.height
                val oldLeftMargin = surfaceViewLayoutParams.leftMargin
                val oldTopMargin = surfaceViewLayoutParams.topMargin

                val context = this@WebRTCContainerView.context

                val newWidth = context.dp2pixels(it.width)
                val newHeight = context.dp2pixels(it.height)
                val newLeftMargin = context.dp2pixels(it.left)
                val newTopMargin = context.dp2pixels(it.top)

                // Only the fields that differ are written; e.g. a change to the top margin alone
                // updates topMargin and requests one layout pass.
                var isNeedLayout = false

                if (newWidth != oldWidth) {
                    surfaceViewLayoutParams.width = newWidth
                    isNeedLayout = true
                }

                if (newHeight != oldHeight) {
                    surfaceViewLayoutParams.height = newHeight
                    isNeedLayout = true
                }

                if (newLeftMargin != oldLeftMargin) {
                    surfaceViewLayoutParams.leftMargin = newLeftMargin
                    isNeedLayout = true
                }

                if (newTopMargin != oldTopMargin) {
                    surfaceViewLayoutParams.topMargin = newTopMargin
                    isNeedLayout = true
                }

                if (isNeedLayout) {
                    surfaceView.requestLayout()
                }
            }

            pageCore.invokeCallbackHandler(callbackId, apiOkString(event))
        }

        private fun updateWebRTCAudio(event: String, callbackId: String?, data: Any?) {
            if (data == null) {
                pageCore.invokeCallbackHandler(callbackId, apiFailString(event))
                return
            }

            pageCore.invokeCallbackHandler(callbackId, apiOkString(event))
        }

        private fun removeWebRTCVideo(event: String, callbackId: String?, data: Any?) {
            if (data == null) {
                pageCore.invokeCallbackHandler(callbackId, apiFailString(event))
                return
            }
            // Removing the last surface makes the hierarchy listener hide the container.
            removeView((data as WebRTCVideo).surfaceView)
            pageCore.invokeCallbackHandler(callbackId, apiOkString(event))
        }

        private fun removeWebRTCAudio(event: String, callbackId: String?, data: Any?) {
            if (data == null) {
                pageCore.invokeCallbackHandler(callbackId, apiFailString(event))
                return
            }
            pageCore.invokeCallbackHandler(callbackId, apiOkString(event))
        }
    }

    init {
        // Visibility follows the child count, so an empty container takes no space over the page.
        setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) {
                visibility = View.VISIBLE
            }

            override fun onChildViewRemoved(parent: View?, child: View?) {
                if (childCount < 1) {
                    visibility = View.GONE
                }
            }
        })
    }

    @Throws(JSONException::class)
    fun publishEvent(event: String, params: String?, callbackId: String?) {
        // Null or empty params are answered with a fail string here and never reach EventHelper.
        if (params == null || params.isEmpty()) {
            pageCore.invokeCallbackHandler(callbackId, apiFailString(event))
            return
        }

        // The signature is computed from the event name, params and callback id exactly as they
        // were passed in.
        EventHelper.handleEvent(event, params, callbackId, eventHandler, LicenseDigest.signEventWithExtra(event, params, callbackId))
    }
}

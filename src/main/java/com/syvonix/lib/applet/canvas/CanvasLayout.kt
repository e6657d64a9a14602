/*
 * Hosts native canvas views as children positioned in pixels, driven by JSON commands. Each
 * command parses CanvasParams with Gson, then finds or creates a CanvasView tagged with the
 * canvasId. It applies the dp position converted to pixels and reports success through pageCore
 * using the callback id. setPageCore must be called before any command can report success,
 * otherwise the lateinit access throws.
 */
package com.syvonix.lib.applet.canvas

import android.content.Context
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.canvas.draw.CanvasView
import com.syvonix.lib.applet.model.CanvasParams
import com.syvonix.lib.applet.display.SizeUtils
import com.syvonix.lib.applet.display.dp2pixels
import com.syvonix.lib.applet.widget.BaseFrameLayout
import com.google.gson.Gson

class CanvasLayout(context: Context) : BaseFrameLayout(context) {
    private lateinit var pageCore: PageCore
    private val gson = Gson()

    fun setPageCore(pageCore: PageCore) {
        this.pageCore = pageCore
    }

    fun removeCanvas(data: String?, callbackId: String?) {
        if (data == null) {
            return
        }
        // Null or malformed data returns silently, so the caller gets no callback.
        val params = try {
            gson.fromJson(data, CanvasParams::class.java)
        } catch (e: Throwable) {
            e.printStackTrace()
            return
        }
        // Lookup is by tag: if no view has this id, nothing is done and no callback is sent. With
        // duplicate ids, only the first match found is affected.
        val view = findViewWithTag<CanvasView>(params.canvasId)
        view?.let {
            // Pending drawing actions are cleared before the view leaves the layout.
            it.canvasContext.clearActions()
            removeView(it)
            pageCore.invokeCallbackHandler(callbackId, apiOkString("removeCanvas"))
        }
    }

    fun updateCanvas(data: String?, callbackId: String?) {
        if (data == null) {
            return
        }
        val params = try {
            gson.fromJson(data, CanvasParams::class.java)
        } catch (e: Throwable) {
            e.printStackTrace()
            return
        }
        val view = findViewWithTag<CanvasView>(params.canvasId)
        view?.let {
            val rect = params.position
            val lp = it.layoutParams as FrameLayout.LayoutParams
            // Each field is converted from dp only when present, and the result goes through
            // SizeUtils.orZero.
            lp.width = SizeUtils.orZero(rect.width?.let(context::dp2pixels))
            lp.height = SizeUtils.orZero(rect.height?.let(context::dp2pixels))
            lp.leftMargin = SizeUtils.orZero(rect.left?.let(context::dp2pixels))
            lp.topMargin = SizeUtils.orZero(rect.top?.let(context::dp2pixels))
            it.requestLayout()
            pageCore.invokeCallbackHandler(callbackId, apiOkString("updateCanvas"))
        }
    }

    fun insertCanvas(data: String?, callbackId: String?) {
        if (data == null) {
            return
        }
        val params = try {
            gson.fromJson(data, CanvasParams::class.java)
        } catch (e: Throwable) {
            e.printStackTrace()
            return
        }
        val rect = params.position
        val view = CanvasView(context)
        // The tag is what removeCanvas and updateCanvas search by; insert does not check for an
        // existing view with the same id.
        view.tag = params.canvasId
        val lp = FrameLayout.LayoutParams(SizeUtils.orZero(rect.width?.let(context::dp2pixels)),
            SizeUtils.orZero(rect.height?.let(context::dp2pixels)))
        lp.leftMargin = SizeUtils.orZero(rect.left?.let(context::dp2pixels))
        lp.topMargin = SizeUtils.orZero(rect.top?.let(context::dp2pixels))
        addView(view, lp)
        pageCore.invokeCallbackHandler(callbackId, apiOkString("insertCanvas"))
    }

}

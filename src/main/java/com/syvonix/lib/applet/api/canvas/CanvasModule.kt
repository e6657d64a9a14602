/*
 * Routes canvas API events from the applet's JavaScript layer to native canvas hosts: offscreen
 * canvases kept in a map by id, or CanvasView children of the current page found by view tag. The
 * synchronous invoke returns a JSON string and covers text measurement, pixel reads and writes,
 * and a round trip into the page's web view. The callback-based invoke covers offscreen canvas
 * creation, export to a temp file and drawing action batches. Pixel reads run on the main thread
 * while the calling thread blocks, but pixel writes are posted and return at once. A nested
 * Debugger can take over asynchronous calls, either replaying draw batches slowly or writing their
 * parameters to files.
 */
package com.syvonix.lib.applet.api.canvas

import android.app.Activity
import android.util.Base64
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.FrameLayout
import android.widget.ImageView
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.display.SizeUtils
import com.syvonix.lib.applet.display.ensureDirectory
import com.syvonix.lib.applet.modules.ext.containsKeys
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.canvas.CanvasContext
import com.syvonix.lib.applet.canvas.CanvasHost
import com.syvonix.lib.applet.canvas.draw.CanvasContext as CanvasContext2D
import com.syvonix.lib.applet.canvas.draw.CanvasView
import com.syvonix.lib.applet.canvas.offscreen.OffScreenCanvas as OffscreenCanvas
import com.syvonix.lib.applet.utils.MainHandler
import com.syvonix.xlog.FLog
import java.io.File
import java.text.DecimalFormat
import java.util.HashMap
import java.util.LinkedList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

@Suppress("DEPRECATION")
internal class CanvasModule(private val homeActivity: FinAppHomeActivity, val apiListener: ApiListener) : SyncApi(homeActivity) {

    /**
     * Checked before every asynchronous call; when its interceptInvoke returns true, normal
     * handling is skipped.
     */
    private val debugger: Debugger? by lazy { null }

    /**
     * Keyed by the canvasId given to createOffscreenCanvas, so a repeated id replaces the earlier
     * canvas. Entries here win over page views with the same tag.
     */
    private val canvases = HashMap<String, OffscreenCanvas>()
    /**
     * A single marker view with a translucent red background, attached to the decor view when an
     * offscreen canvas is created.
     */
    private val backgroundView = ImageView(homeActivity).apply { setBackgroundColor(0x66FF0000) }

    // Offscreen canvases are looked up first, then canvas views of the current page.
    private fun <T> withCanvas(tag: String, block: CanvasHost.() -> T): T? {
        canvases[tag]?.let { return it.block() }
        // A null at any step (no page, no page core, no view with that tag) makes the whole lookup
        // return null, which callers turn into a silent no-op or a "canvas not found" failure.
        return (context as FinAppHomeActivity).currentPage?.currentPageCore?.findViewWithTag<CanvasView>(tag)?.run(block)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <C : CanvasContext, T> withCanvasContext(tag: String, block: C.() -> T): T? {
        return withCanvas(tag) { (canvasContext as C).block() }
    }

    /**
     * invoke dispatches on exactly these strings; any other event gets null or no callback.
     */
    override fun apis(): Array<String> {
        return arrayOf("drawCanvas", "drawCanvasSync", "invokeCanvasApi", "canvasMethod")
    }

    /**
     * Synchronous entry point. It returns null for events and drawCanvasSync methods it does not
     * handle.
     */
    override fun invoke(event: String, params: JSONObject): String? {
        when (event) {
            "canvasMethod" -> {
                return notifyPageCanvasMethod(params)
            }
            "drawCanvasSync" -> {
                params ?: return null
                var tag = "CanvasModule"
                val canvasId = params.getString("canvasId") ?: return null
                FinAppTrace.d(tag, "invoke(sync thread=${Thread.currentThread().name}) event=$event")
                val method = params.getString("method") ?: ""
                // All three methods read their arguments from data, and getJSONObject throws when
                // it is absent.
                val data = params.getJSONObject("data")
                FinAppTrace.d(tag, "method=$method canvasId=$canvasId")

                when (method) {
                    "measureText" -> {
                        val text = data.getString("text")
                        // Null when the canvas is not found; org.json's put with a null value
                        // removes the key, so the reply then has no width.
                        val textWidth = withCanvasContext<CanvasContext2D, Float>(canvasId) {
                            measureText(text)
                        }
                        val resultObj = apiOk(event)
                        resultObj.put("data", JSONObject().apply {
                            put("method", method)
                            put("width", textWidth)
                        })
                        return resultObj.toString()
                    }

                    "getImageData" -> {
                        val sx = data.optInt("x", 0)
                        val sy = data.optInt("y", 0)
                        if (data.containsKeys("width", "height")) {
                            val sw = data.getInt("width")
                            val sh = data.getInt("height")
                            // The read runs on the main thread, and task.get() blocks this thread
                            // with no timeout until it finishes. The !! makes a missing canvas
                            // throw inside the task, which get() rethrows as an
                            // ExecutionException.
                            val task = FutureTask<CanvasContext2D.ImageData> {
                                withCanvasContext<CanvasContext2D, CanvasContext2D.ImageData>(canvasId) {
                                    getImageData(sx, sy, sw, sh)
                                }!!
                            }
                            MainHandler.get().post(task)
                            val imageData = task.get()
                            // Pixels go back as unwrapped Base64, along with the size ImageData
                            // reports rather than the size requested.
                            val base64 = Base64.encodeToString(imageData.bytes, Base64.NO_WRAP)
                            return apiOk(event).also { resultObj ->
                                resultObj.put("data", JSONObject().apply {
                                    put("data", base64)
                                    put("width", imageData.width)
                                    put("height", imageData.height)
                                })
                            }.toString()
                        }

                        // Reached when either the width key or the height key is missing.
                        return apiFailString(event, "$method - No width or height")
                    }

                    "putImageData" -> {
                        val imgData: JSONObject = data.getJSONObject("imgData")
                        val w = imgData.getInt("width")
                        val h = imgData.getInt("height")
                        val base64 = imgData.getString("data")
                        // x and y are required keys here, because getDouble throws when either is
                        // missing.
                        val dx = SizeUtils.valueOrDefault(data.getDouble("x"), 0.0).toFloat()
                        val dy = SizeUtils.valueOrDefault(data.getDouble("y"), 0.0).toFloat()

                        // The dirty rectangle defaults to run from its origin to the far edge of
                        // the image; for example, w=100 and dirtyX=20 give dirtyWidth 80.
                        val dirtyX = data.optInt("dirtyX", 0)
                        val dirtyY = data.optInt("dirtyY", 0)
                        val dirtyWidth = data.optInt("dirtyWidth", w - dirtyX)
                        val dirtyHeight = data.optInt("dirtyHeight", h - dirtyY)
                        // Decoding happens on the calling thread before posting, so malformed
                        // Base64 throws here rather than on the main thread.
                        val bytes = Base64.decode(base64, Base64.NO_WRAP)
                        // The write is not awaited, so ok is returned before the pixels land, and
                        // also when no canvas matches.
                        MainHandler.get().post {
                            withCanvasContext<CanvasContext2D, Unit>(canvasId) {
                                putImageData(bytes, w, h, dx, dy, dirtyX, dirtyY, dirtyWidth, dirtyHeight)
                            }
                        }
                        return apiOk(event).toString()
                    }

                    else -> {
                        return null
                    }
                }
            }

            else -> {
                return null
            }
        }
    }

    /**
     * Callback-based entry point; each handled branch reports through callback, either directly or
     * from exportToFile's lambdas.
     */
    override fun invoke(event: String, params: JSONObject, callback: ICallback) {
        FinAppTrace.d("CanvasModule", "invoke(async) event=$event params=$params")
        if (debugger?.interceptInvoke(event, params, callback) == true) return
        if (params == null) return

        when (event) {
            "invokeCanvasApi" -> {
                // A method other than the two below gets no callback at all.
                val method = params.getString("method")

                when (method) {
                    "createOffscreenCanvas" -> {
                        // A missing width or height becomes 0.
                        val width = params.optInt("width")
                        val height = params.optInt("height")
                        val canvasId = params.optString("canvasId")
                        canvases[canvasId] = OffscreenCanvas(canvasId, context, width, height)
                        // The marker view is added once; a second add of the same view would throw.
                        if (backgroundView.parent == null) (context as Activity).window.decorView.let { it as FrameLayout }.addView(backgroundView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        callback?.onSuccess(apiOk(event))
                    }

                    "canvasToTempFilePath" -> {
                        val canvasId = params.getString("canvasId")

                        // Export runs only when a matching context exists; otherwise this yields
                        // null and the elvis reports the failure.
                        withCanvasContext<CanvasContext2D, Unit>(canvasId) {
                            val file = File(apiListener.appConfig.getMiniAppTempPathWithUserId(context))
                            val x = SizeUtils.valueOrDefault(params.optDouble("x"), 0.0).toFloat()
                            val y = SizeUtils.valueOrDefault(params.optDouble("y"), 0.0).toFloat()
                            // The default width is what remains right of x, in canvas units. For
                            // example, a 900 px canvas drawn at scale 3 with x=50 gives 250.
                            val w = SizeUtils.valueOrDefault(params.optDouble("width"), getCanvasView().getWidth() / scaleX - x).toFloat()
                            val h = SizeUtils.valueOrDefault(params.optDouble("height"), getCanvasView().getHeight() / scaleY - y).toFloat()
                            // A destination size of -1 is passed when destWidth or destHeight is
                            // absent.
                            val dw = SizeUtils.valueOrDefault(params.optDouble("destWidth"), -1).roundToInt()
                            val dh = SizeUtils.valueOrDefault(params.optDouble("destHeight"), -1).roundToInt()
                            val fileType = params.optString("fileType", "png")
                            val quality = params.optDouble("quality", 1.0).toFloat()
                            exportToFile(file, x, y, w, h, dw, dh, fileType, quality, {
                                callback?.onSuccess(apiOk(event).apply {
                                    put("tempFilePath", "finfile://${it.name}")
                                })
                            }, { error ->
                                callback?.onFail(apiFail(event, error.message.orDefault { "Unknown error(${error.javaClass.name})" }))
                            })
                        } ?: callback?.onFail(apiFail(event, "$method - canvas not found"))
                    }
                }
            }

            "drawCanvas" -> {
                val canvasId = params.getString("canvasId") ?: return
                val actions = params.getJSONArray("actions") ?: return
                // Success is reported right after the actions are handed over, even if no canvas
                // matched.
                drawActions(canvasId, actions, params.optBoolean("reserve", false))
                callback?.onSuccess(apiOk(event))
            }
        }
    }

    /**
     * Shared by drawCanvas and the debugger's replay; it does nothing when the canvas is not
     * found.
     */
    private fun drawActions(canvasId: String, actions: JSONArray, reserve: Boolean) {
        withCanvasContext<CanvasContext2D, Unit>(canvasId) {
            setActions(actions, reserve)
        }
    }

    /**
     * Sends params to the page's script as custom_event_canvasMethod and waits up to 2000 ms for
     * the evaluation result. The script is posted to the main thread, so this must be called from
     * another thread or the wait always times out.
     */
    private fun notifyPageCanvasMethod(params: JSONObject?): String {
        val webView = homeActivity.currentPage?.currentPageCore?.pageWebView
        if (webView != null) {
            var result : String? = null
            val countLatch = CountDownLatch(1)
            MainHandler.get().post {
                webView.loadJavaScript(String.format("javascript:FinChatJSBridge.subscribeHandler('%s',%s)", "custom_event_canvasMethod", params.toString()), ValueCallback {
                    // A null or unparsable script result gives null data, which put then drops,
                    // leaving an ok reply with no data key.
                    val data = try {
                        JSONObject(it ?: "")
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                    // Written on the main thread and read after await; the latch makes the write
                    // visible when the countdown arrives in time.
                    result = apiOk("canvasMethod").put("data", data).toString()
                    countLatch.countDown()
                })
            }
            // On timeout await just returns, result stays null and the caller gets a failure.
            countLatch.await(2000, TimeUnit.MILLISECONDS)
            FLog.d("CanvasModule", "notifyPageCanvasMethod result: $result")
            return (result ?: apiFail("canvasMethod")).toString()
        }
        return apiFail("canvasMethod").toString()
    }

    /**
     * Takes over every asynchronous call while both recording and enabled are true. MODE_DRAW
     * queues replays of draw batches, and MODE_SAVE_DATA writes each call's params to a numbered
     * file.
     */
    class Debugger(val canvasModule: CanvasModule) {

        /**
         * Subfolder under the external cache directory where saved params go.
         */
        var dirName: String = ""

        @Volatile
        private var sending = false
        private var enabled: Boolean = false
        private var recording: Boolean = false
        private var fileIndex: Int = 0
        private var queue = LinkedList<JSONObject>()
        /**
         * Five-digit zero padding, so index 7 gives 00007.json and the files sort in call order.
         */
        private val indexFormat = DecimalFormat("00000")


        var mode: Int = 0
            get() = field

        private val isActive get() = recording && enabled

        /**
         * Returns true whenever active, so every asynchronous event is swallowed, including ones
         * neither mode handles. In MODE_DRAW only drawCanvas gets a success callback.
         */
        fun interceptInvoke(event: String?, params: JSONObject?, callback: ICallback?): Boolean {
            if (!isActive) return false

            when (mode) {
                MODE_DRAW -> {
                    when (event) {
                        "drawCanvas" -> {
                            // Missing params throw instead of being skipped.
                            if (params == null) throw NullPointerException()
                            val canvasId = params.getString("canvasId") ?: return true
                            startDrawing(canvasId)
                            callback?.onSuccess(apiOk(event))
                        }
                    }
                }

                MODE_SAVE_DATA -> {
                    if (params == null) throw NullPointerException()
                    // No callback is sent for a saved call.
                    saveParam(params)
                }
            }

            return true
        }

        private fun startDrawing(canvasId: String) {
            // Only one replay thread runs at a time; a drawCanvas that arrives while sending is
            // true still gets success but starts nothing.
            if (!isActive || sending) return
            Thread(DrainQueueTask(this, canvasId)).start()
            sending = true
        }

        private fun saveParam(params: JSONObject) {
            // fileIndex is post-incremented, so each save writes a new file instead of
            // overwriting.
            val file = File(canvasModule.context.externalCacheDir, "$dirName${File.separator}${indexFormat.format(fileIndex++)}.json")
            // Creates the subfolder before the write.
            ensureDirectory(file.parentFile)
            file.writeText(params.toString())
        }

        // Replays the queued draw params on the main thread, one per second.
        private class DrainQueueTask(private val debugger: Debugger, private val canvasId: String) : Runnable {
            /**
             * Waits one second, then posts one queued item per second and finally clears sending;
             * for example, three items take about four seconds.
             */
            override fun run() {
                Thread.sleep(1000)
                val list = debugger.queue
                // Iterates the live queue from this background thread.
                for (params in list) {
                    MainHandler.get().post(DrainActionTask(params, this))
                    Thread.sleep(1000)
                }
                debugger.sending = false
            }

            /**
             * Runs on the main thread and replays one stored batch through drawActions with its
             * reserve flag.
             */
            class DrainActionTask(private val params: JSONObject, private val queueTask: DrainQueueTask) : Runnable {
                override fun run() {
                    val actions = params.getJSONArray("actions")
                    val reserve = params.optBoolean("reserve", false)
                    queueTask.debugger.canvasModule.drawActions(queueTask.canvasId, actions, reserve)
                }
            }
        }

        /**
         * Values for mode; any other value makes interceptInvoke swallow the event without acting
         * on it.
         */
        companion object {
            const val MODE_DRAW: Int = 0
            const val MODE_SAVE_DATA = 1
        }
    }
}

package com.syvonix.lib.applet.page

import android.annotation.SuppressLint
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.cover.BaseCover
import com.syvonix.lib.applet.cover.Cover
import com.syvonix.lib.applet.cover.CoverContainer
import com.syvonix.lib.applet.cover.CoverScrollView
import com.syvonix.lib.applet.cover.CoverView
import com.syvonix.lib.applet.cover.TextCoverView
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.canvas.CanvasLayout
import com.syvonix.lib.applet.camera.CameraLayout
import com.syvonix.lib.applet.keyboard.KeyboardAccessoryManager
import com.syvonix.lib.applet.keyboard.KeyboardDismissLayout
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.mapview.NativeMapContainer
import com.syvonix.lib.applet.display.dp2pixels
import com.syvonix.lib.applet.media.video.VideoPlayerView
import com.syvonix.lib.applet.media.video.context.PlayerContext
import com.syvonix.lib.applet.media.video.server.VideoServerPlayer
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.page.components.input.ConfirmBarController
import com.syvonix.lib.applet.page.components.input.TextEditorManager
import com.syvonix.lib.applet.page.components.view.KeyboardView
import com.syvonix.lib.applet.page.view.webview.PageWebView
import com.syvonix.lib.applet.picker.PickerManager
import com.syvonix.lib.applet.webrtc.WebRTCContainerView
import org.json.JSONObject

/**
 * One page of the applet: its web view, the path it shows, and the error it ended in if any. The
 * page's calls go to the applet's APIs, or to its native inputs; what it publishes goes to the
 * service layer. Over the web view lie the native input, the confirm bar, the keyboard
 * accessories and the number keyboard.
 */
@SuppressLint("ViewConstructor")
class PageCore(private val activity: FinAppHomeActivity, val path: String, var openType: String) :
    FrameLayout(activity), PageBridge.BridgeListener {

    val pageWebView = PageWebView(activity, activity.getAppContext())

    /** The layer of the web view, which the soft input adjuster pads. */
    @JvmField
    val htmlWebLayout = FrameLayout(activity)

    /** The page's native canvases, over its web view. */
    val canvasLayout = CanvasLayout(activity).apply { setPageCore(this@PageCore) }

    /** The page's covers (text, image and scrollable), over its web view, by their view id. */
    private val coverContainer = CoverContainer(activity).apply { visibility = View.GONE }

    private val covers = HashMap<Long, Cover<*>>()

    /** The page's `<video>` players, by their videoPlayerId; their views sit under the covers. */
    val videoPlayers = HashMap<String, PlayerContext>()

    private val videoLayout by lazy {
        FrameLayout(activity).also { htmlWebLayout.addView(it, htmlWebLayout.indexOfChild(coverContainer), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
    }

    /** A tap on a cover goes to the page as "custom_event_onCoverTap" with the cover's view id. */
    private val coverCallback = object : CoverScrollView.CoverCallback {
        override fun onTap(cover: Cover<out BaseCover>, event: MotionEvent) =
            dispatchEvent("custom_event_onCoverTap", JSONObject().put("viewId", cover.coverParams.viewId).toString())

        override fun onCoverTouch(cover: Cover<out BaseCover>, event: MotionEvent) {}

        override fun onCoverMove(cover: Cover<out BaseCover>, event: MotionEvent) {}
    }

    private val textEditorLayout = FrameLayout(activity).apply { visibility = View.GONE }

    /** Holds the text area's confirm bar. */
    val textAreaConfirmBar = FrameLayout(activity).apply { visibility = View.GONE }

    private val keyboardAccessoryLayout = KeyboardDismissLayout(activity).apply { visibility = View.GONE }

    /** The number keyboard the native input opens for number, digit and idcard. */
    val idKeyboard = KeyboardView(activity).apply { visibility = View.GONE }

    val keyboardHeightProvider by lazy { KeyboardHeightProvider(activity) }

    internal val textEditorManager by lazy { TextEditorManager(activity, this, textEditorLayout) }

    private val confirmBarController by lazy { ConfirmBarController(this, textAreaConfirmBar) }

    val keyboardAccessoryManager by lazy { KeyboardAccessoryManager(this, keyboardAccessoryLayout) }

    /** Holds the page's camera components, over its web view. */
    private val cameraLayout by lazy {
        CameraLayout(activity).also {
            it.initPage(this, getAppConfig())
            htmlWebLayout.addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }

    var error: Error? = null

    /** The page's native maps and WebRTC views, over its web view, made on the first task for them. */
    private val nativeMapContainer by lazy { NativeMapContainer(activity, this).also { addView(it, 1) } }

    private val webRTCContainer by lazy { WebRTCContainerView(activity, this).also { addView(it, 1) } }

    /** The service's tasks for the page's native views, by the callback id their answer comes under. */
    private val nativeViewTasks = HashMap<String, ICallback>()

    private var nativeViewTaskCount = 0

    /** How the page was left, once it is: the open type of the page that took its place. */
    var closeType: String? = null

    init {
        pageWebView.prepare()
        pageWebView.bridge.setListener(this)
        htmlWebLayout.addView(pageWebView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        htmlWebLayout.addView(canvasLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        htmlWebLayout.addView(coverContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(htmlWebLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(textEditorLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(textAreaConfirmBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(keyboardAccessoryLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(idKeyboard, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        idKeyboard.keyboardHeightObserver = textEditorManager
    }

    fun load(url: String) {
        pageWebView.loadUrl(url)
    }

    fun getAppConfig() = activity.finAppletContainer.getAppConfig()

    /** Sends the page an event from the service layer or the SDK; [callback] gets what its handler returns. */
    fun subscribeHandler(method: String?, data: String?, callback: ValueCallback<String>? = null) {
        pageWebView.loadJavaScript(
            "javascript:FinChatJSBridge.subscribeHandler('$method',$data,${pageWebView.viewId})", callback
        )
    }

    /** An event of the page's own native parts (input, keyboard) to the page. */
    fun dispatchEvent(event: String?, params: String?) = subscribeHandler(event, params)

    /** Answers a call the page made, or a task of the service for one of its native views. */
    fun invokeCallbackHandler(callbackId: String?, result: String) {
        nativeViewTasks.remove(callbackId)?.let { task ->
            val answer = JSONObject(result)
            return if (answer.optString("errMsg").endsWith(":ok")) task.onSuccess(answer) else task.onFail(answer)
        }
        pageWebView.bridge.callback(callbackId, result)
    }

    /** The service's task {eventName, data} for a native view of the page: its map or its WebRTC views. */
    fun handleNativeViewTask(task: String, callback: ICallback) {
        val json = JSONObject(task)
        val event = json.optString("eventName")
        val params = json.optJSONObject("data")?.toString()
        val callbackId = "nativeViewTask-${nativeViewTaskCount++}"
        nativeViewTasks[callbackId] = callback
        when (event) {
            "insertNativeMap", "updateNativeMap", "removeNativeMap", "updateNativeMapMarkers" ->
                nativeMapContainer.dispatchEvent(event, params, callbackId)
            "insertWebRTCVideo", "updateWebRTCVideo", "removeWebRTCVideo",
            "insertWebRTCAudio", "updateWebRTCAudio", "removeWebRTCAudio" ->
                webRTCContainer.publishEvent(event, params, callbackId)
            else -> invokeCallbackHandler(callbackId, apiFailString(event, "not supported"))
        }
    }

    override fun onInvoke(webView: PageWebView, event: String, params: String, callbackId: String) {
        when (event) {
            "showKeyboard" -> textEditorManager.sendCustomEvent(params, callbackId)
            "updateKeyboard" -> textEditorManager.sendToPage(params, callbackId)
            "showTextArea" -> textEditorManager.dispatchEventWithData(params, callbackId)
            "updateTextArea" -> textEditorManager.evaluateScript(params, callbackId)
            "hideKeyboard" -> hideTextEditor()
            "insertKeyboardAccessory" -> keyboardAccessoryManager.insertKeyboardAccessory(
                keyboardHeightProvider.getCurrentHeight().coerceAtLeast(0), params, callbackId
            )
            "updateKeyboardAccessory" -> keyboardAccessoryManager.updateKeyboardAccessory(params, callbackId)
            "removeKeyboardAccessory" -> keyboardAccessoryManager.removeKeyboardAccessory(params, callbackId)
            "showPickerView" -> PickerManager.showPickerView(activity, params, callbackId, this)
            "showMultiPickerView" -> PickerManager.showMultiPickerView(activity, params, callbackId, this)
            "updateMultiPickerView" -> PickerManager.updateMultiPickerView(activity, params, callbackId, this)
            "showRegionPickerView" -> PickerManager.showRegionPickerView(activity, params, callbackId, this)
            "showDatePickerView" -> PickerManager.showDatePickerView(activity, params, callbackId, this)
            "insertCamera" -> cameraLayout.requestCameraScope(params, callbackId)
            "updateCamera" -> cameraLayout.updateCamera(params, callbackId)
            "showTimePickerView" -> PickerManager.showTimePickerView(activity, params, callbackId, this)
            "insertCanvas" -> canvasLayout.insertCanvas(params, callbackId)
            "updateCanvas" -> canvasLayout.updateCanvas(params, callbackId)
            "removeCanvas" -> canvasLayout.removeCanvas(params, callbackId)
            "insertTextView", "insertImageView", "insertScrollView",
            "updateTextView", "updateImageView", "updateScrollView",
            "removeTextView", "removeImageView", "removeScrollView" -> onCoverCall(event, params, callbackId)
            "insertVideoPlayer", "updateVideoPlayer", "removeVideoPlayer", "operateVideoPlayer" -> onVideoCall(event, params, callbackId)
            else -> activity.finAppletContainer.apisManager.callApi(Event(event, params, callbackId), webView.bridge)
        }
    }

    /**
     * A cover is put in the one its parentId names, in the keyboard accessory of its input if it is
     * inKeyboardAccessory, or on the page; updated and removed by its view id.
     */
    private fun onCoverCall(event: String, params: String, callbackId: String) {
        val coverParams = gSon.fromJson(params, CoverParams::class.java)
        val id = coverParams.viewId ?: return invokeCallbackHandler(callbackId, apiFailString(event, "viewId is null"))
        if (event.startsWith("insert")) {
            val parent = coverParams.parentId?.let { covers[it] } as? FrameLayout
                ?: coverParams.inputId?.takeIf { coverParams.inKeyboardAccessory == true }?.let { keyboardAccessoryManager.getKeyboardAccessoryView(it) }
                ?: coverContainer
            covers[id] = when (event) {
                "insertTextView" -> TextCoverView(activity, parent, coverParams, coverCallback)
                "insertImageView" -> CoverView(activity, parent, coverParams, coverCallback, null)
                else -> CoverScrollView(activity, parent, coverParams, coverCallback)
            }
        } else {
            val cover = (if (event.startsWith("remove")) covers.remove(id) else covers[id])
                ?: return invokeCallbackHandler(callbackId, apiFailString(event, "no cover $id"))
            if (event.startsWith("remove")) (cover as View).let { (it.parent as ViewGroup).removeView(it) } else cover.updateCover(coverParams)
        }
        invokeCallbackHandler(callbackId, apiOkString(event))
    }

    /**
     * A player is put on the page where its position says, updated with what changed, operated
     * (play, pause, seek, stop, playbackRate, full screen) and removed by its videoPlayerId.
     */
    private fun onVideoCall(event: String, params: String, callbackId: String) {
        val json = JSONObject(params)
        val id = json.optString("videoPlayerId").ifEmpty { return invokeCallbackHandler(callbackId, apiFailString(event, "videoPlayerId is null")) }
        if (event == "insertVideoPlayer") {
            val options = gSon.fromJson(params, PlayerOptions::class.java)
            val player = PlayerContext(activity, VideoServerPlayer(activity, id))
            val view = VideoPlayerView(activity, player)
            val position = options.position
            videoLayout.addView(view, LayoutParams(activity.dp2pixels(position?.width ?: 0), activity.dp2pixels(position?.height ?: 0)).apply {
                leftMargin = activity.dp2pixels(position?.left ?: 0)
                topMargin = activity.dp2pixels(position?.top ?: 0)
            })
            videoPlayers[id] = player
            player.setup(this, view, options)
            return invokeCallbackHandler(callbackId, apiOkString(event))
        }
        val player = (if (event == "removeVideoPlayer") videoPlayers.remove(id) else videoPlayers[id])
            ?: return invokeCallbackHandler(callbackId, apiFailString(event, "no player $id"))
        when (event) {
            "updateVideoPlayer" -> return player.updateOptions(gSon.fromJson(params, PlayerOptions::class.java)) { invokeCallbackHandler(callbackId, apiOkString(event)) }
            "operateVideoPlayer" -> player.operate(json)
            else -> {
                videoLayout.removeView(player.videoPlayer)
                player.release()
            }
        }
        invokeCallbackHandler(callbackId, apiOkString(event))
    }

    override fun onPublish(webView: PageWebView, event: String, params: String, viewIds: String) {
        activity.finAppletContainer.onPagePublish(this, event, params)
    }

    /** The service's update of the page's input ("updateInput"). */
    fun updateTextEditor(params: String) = textEditorManager.dispatchEvent(params)

    /** Closes the page's native input and its keyboard. */
    fun hideTextEditor() {
        textEditorManager.clearInput()
        textEditorManager.editText.clearFocus()
    }

    /** Room for the native input: no other page part holds the focus. */
    fun prepareForTextEditor() {
        pageWebView.clearFocus()
    }

    /** A held keyboard stays open when the input loses its focus to the page. */
    fun setHoldKeyboard(hold: Boolean) {
        pageWebView.isFocusable = !hold
    }

    fun clearHoldKeyboard() = setHoldKeyboard(false)

    /** The bar above the keyboard: the input's accessory, or the text area's confirm bar. */
    fun updateKeyboardConfirmBar(inputId: Long, height: Int, isTextArea: Boolean) {
        if (!keyboardAccessoryManager.showKeyboardAccessory(inputId, height) && isTextArea) {
            confirmBarController.setInputMode(height)
        }
    }

    fun hideKeyboardConfirmBar(inputId: Long) {
        keyboardAccessoryManager.hideKeyboardAccessory(inputId)
        confirmBarController.hide()
    }

    fun getKeyboardAccessoryItem(inputId: Long): View? = keyboardAccessoryManager.getKeyboardAccessoryView(inputId)

    /** The page shows: its web view runs and its input hears the keyboard. */
    fun onPageShow() {
        pageWebView.onResume()
        textEditorManager.onResume()
    }

    /** The page hides: its web view and input pause. */
    fun pauseAll() {
        pageWebView.onPause()
        textEditorManager.onPause()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        post { if (isAttachedToWindow) keyboardHeightProvider.show() }
    }

    override fun onDetachedFromWindow() {
        keyboardHeightProvider.dismiss()
        super.onDetachedFromWindow()
    }
}

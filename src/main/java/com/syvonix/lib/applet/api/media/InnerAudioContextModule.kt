/*
 * Exposes one bridge API that reads a method name and a player id from the JSON request and turns
 * them into calls on an InnerAudioContextManager. Each handler checks the id and, where needed,
 * the data object, then reads its options with defaults. It resolves source paths that are not
 * network URLs to local file paths and reports the outcome through the callback. The manager is
 * created on the first request, and the lifecycle hooks pause or destroy its players only if it
 * already exists.
 */
package com.syvonix.lib.applet.api.media

import android.webkit.URLUtil
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.isEmpty
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

class InnerAudioContextModule(activity: FinAppHomeActivity) : BaseApi(activity) {

    companion object {
        private const val TAG = "InnerAudioContextModule"
    }

    /**
     * Kept as a separate Lazy so onPause and onDestroy can test isInitialized without creating a
     * manager just to tear it down.
     */
    private val innerAudioContextManagerLazy = lazy {
        InnerAudioContextManager(activity)
    }

    private val innerAudioContextManager: InnerAudioContextManager by innerAudioContextManagerLazy

    private val appContext: FinAppContext = activity.getAppContext()

    override fun apis() = arrayOf("innerAudio")

    /**
     * Any other event falls through the when without touching the callback.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d(TAG, "invoke $event, $param")
        when (event) {
            "innerAudio" -> {
                dispatch(param, callback)
            }
        }
    }

    private fun dispatch(param: JSONObject, callback: ICallback) {
        // An empty request fails with no error payload.
        if (param.isEmpty()) {
            callback.onFail()
            return
        }

        // optString yields an empty string for a missing key, which lands in the else branch and
        // fails.
        val method = param.optString("method")
        when (method) {
            "create" -> {
                handleCreate(param, callback)
            }
            "play" -> {
                handlePlay(param, callback)
            }
            "seek" -> {
                handleSeek(param, callback)
            }
            "stop" -> {
                handleStop(param, callback)
            }
            "pause" -> {
                handlePause(param, callback)
            }
            "destroy" -> {
                handleDestroy(param, callback)
            }
            else -> {
                callback.onFail()
            }
        }
    }

    private fun handleCreate(param: JSONObject, callback: ICallback) {
        // optString never returns null, so isNullOrBlank here rejects a missing, empty or
        // whitespace-only id.
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }

        val data = param.optJSONObject("data")
        // A missing data object and an empty one both fail, and the message embeds data as text.
        if (data == null || data.isEmpty()) {
            callback.onFail(JSONObject().put("errMsg", "data is $data"))
            return
        }
        var src = data.optString("src")
        // Unlike play, create accepts an empty src. Only a non-empty value that is not an http or
        // https URL is resolved against the applet's local files.
        if (src.isNotEmpty() && !URLUtil.isNetworkUrl(src)) {
            src = appContext.appConfig.getLocalFileAbsolutePath(context, src)
        }
        val startTime = data.optDouble("startTime", 0.0)
        val autoplay = data.optBoolean("autoplay", false)
        val loop = data.optBoolean("loop", false)
        // Volume is passed on without clamping.
        var volume = data.optDouble("volume", 1.0)
        var playbackRate = data.optDouble("playbackRate", 1.0)
        // Clamps the rate into [0.5, 2.0]; for example 3.0 becomes 2.0, 0.2 becomes 0.5 and 1.25
        // is kept.
        playbackRate = max(playbackRate, 0.5)
        playbackRate = min(playbackRate, 2.0)
        // stopTime and onStop are left at their null defaults.
        innerAudioContextManager.create(
            innerAudioContextId,
            src,
            startTime,
            autoplay,
            loop,
            volume.toFloat(),
            playbackRate.toFloat()
        )
        // Reported once the manager call returns; the manager raises nothing back to this handler.
        callback.onSuccess(null)
    }

    private fun handlePlay(param: JSONObject, callback: ICallback) {
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }

        val data = param.optJSONObject("data")
        if (data == null || data.isEmpty()) {
            callback.onFail(JSONObject().put("errMsg", "data is $data"))
            return
        }
        var src = data.optString("src")
        // src must be non-blank both before resolution and after it, because resolving a local
        // path can yield a blank result.
        if (src.isBlank()) {
            fail(callback, "src is empty!")
            return
        }
        if (!URLUtil.isNetworkUrl(src)) {
            src = appContext.appConfig.getLocalFileAbsolutePath(context, src)
        }
        if (src.isBlank()) {
            fail(callback, "src is invalid!")
            return
        }

        val startTime = data.optDouble("startTime", 0.0)
        // A missing key means true, but a present key that is not a boolean or a "true"/"false"
        // string falls back to false.
        val isPlayMethod = if (data.has("isPlayMethod")) {
            data.optBoolean("isPlayMethod", false)
        } else {
            true
        }
        val autoplay = data.optBoolean("autoplay", false)
        val loop = data.optBoolean("loop", false)
        var volume = data.optDouble("volume", 1.0)
        var playbackRate = data.optDouble("playbackRate", 1.0)
        playbackRate = max(playbackRate, 0.5)
        playbackRate = min(playbackRate, 2.0)
        // If no player has this id, the manager ignores the call, and success is still reported
        // below.
        innerAudioContextManager.play(
            innerAudioContextId,
            src,
            isPlayMethod,
            autoplay,
            startTime,
            loop,
            volume.toFloat(),
            playbackRate.toFloat()
        )
        callback.onSuccess(null)
    }

    private fun handleSeek(param: JSONObject, callback: ICallback) {
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }

        val data = param.optJSONObject("data")
        if (data == null || data.isEmpty()) {
            callback.onFail(JSONObject().put("errMsg", "data is $data"))
            return
        }
        // A missing or non-numeric position seeks to 0.0.
        val position = data.optDouble("position", 0.0)
        innerAudioContextManager.seek(innerAudioContextId, position)
        callback.onSuccess(null)
    }

    private fun handleStop(param: JSONObject, callback: ICallback) {
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }
        innerAudioContextManager.stop(innerAudioContextId)
        callback.onSuccess(null)
    }

    private fun handlePause(param: JSONObject, callback: ICallback) {
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }
        innerAudioContextManager.pause(innerAudioContextId)
        callback.onSuccess(null)
    }

    private fun handleDestroy(param: JSONObject, callback: ICallback) {
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }
        innerAudioContextManager.destroy(innerAudioContextId)
        callback.onSuccess(null)
    }

    override fun onPause() {
        if (innerAudioContextManagerLazy.isInitialized()) {
            // Pauses every player but keeps them, so they can be played again later.
            innerAudioContextManager.pauseAll()
        }
    }

    override fun onDestroy() {
        if (innerAudioContextManagerLazy.isInitialized()) {
            // Destroys every player and empties the list.
            innerAudioContextManager.destroyAll()
        }
    }
}

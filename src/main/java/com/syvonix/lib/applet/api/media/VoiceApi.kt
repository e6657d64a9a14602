package com.syvonix.lib.applet.api.media

import android.webkit.URLUtil

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.display.JsonUtils
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity

import org.json.JSONObject

class VoiceApi(
    activity: FinAppHomeActivity
) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf("playVoice", "pauseVoice", "stopVoice")
    }

    /**
     * Events other than the three listed are ignored without calling the callback.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "playVoice" -> {
                playVoice(param, callback)
            }
            "pauseVoice" -> {
                pauseVoice(callback)
            }
            "stopVoice" -> {
                stopVoice(callback)
            }
        }
    }

    /**
     * Pauses the current voice along with the host; nothing happens when no voice is current.
     */
    override fun onPause() {
        super.onPause()
        val currentFilePath = currentFilePath
        if (currentFilePath != null) {
            innerAudioContextManager.pause(currentFilePath)
        }
    }

    private var currentFilePath: String? = null

    private val innerAudioContextManager by lazy {
        InnerAudioContextManager(activity)
    }

    private val appContext = activity.appContext

    /**
     * A missing or unresolvable filePath fails plainly; an invalid duration fails with a message.
     */
    private fun playVoice(param: JSONObject, callback: ICallback) {
        if (JsonUtils.isEmpty(param)) {
            callback.onFail()
            return
        }
        val filePath = resolveFilePath(param.optString("filePath"))
        if (filePath.isNullOrBlank()) {
            callback.onFail()
            return
        }
        // optLong yields 0 when the key is absent, so a missing duration is rejected by the check
        // below.
        val duration = param.optLong("duration")
        if (duration <= 0) {
            fail(callback, "duration invalid")
            return
        }
        // With no context for this file, the previous file's context is destroyed first, so only
        // one voice is kept. A new one is then created with the duration and a StopListener that
        // destroys it once reached.
        val innerAudioContext = innerAudioContextManager.getInnerAudioContext(filePath)
        if (innerAudioContext == null) {
            val filePathPrevious = currentFilePath
            if (filePathPrevious != null) {
                innerAudioContextManager.destroy(filePathPrevious)
            }
            currentFilePath = filePath
            innerAudioContextManager.create(filePath, filePath, 0.0, false, false, 1f, 1f, duration,
                object : InnerAudioPlayer.StopListener {
                    override fun onReached() {
                        innerAudioContextManager.destroy(filePath)
                    }
                })
            innerAudioContextManager.play(filePath, filePath, true, false, 0.0, false, 1f, 1f, duration)
            callback.onSuccess(null)
        } else {
            currentFilePath = filePath
            innerAudioContext.play(filePath, true, false, 0.0, false, 1f, 1f, duration)
            callback.onSuccess(null)
        }
    }

    private fun pauseVoice(callback: ICallback) {
        val filePath = currentFilePath
        if (filePath.isNullOrBlank()) {
            callback.onFail()
        } else {
            innerAudioContextManager.pause(filePath)
            callback.onSuccess(null)
        }
    }

    private fun stopVoice(callback: ICallback) {
        val filePath = currentFilePath
        if (filePath.isNullOrBlank()) {
            callback.onFail()
        } else {
            // Destroys rather than pauses, so a later playVoice of the same file builds a new
            // context.
            innerAudioContextManager.destroy(filePath)
            currentFilePath = null
            callback.onSuccess(null)
        }
    }

    private fun resolveFilePath(path: String?): String? = when {
        path.isNullOrBlank() -> null
        URLUtil.isNetworkUrl(path) -> null
        path.startsWith("finfile://") -> {
            appContext.appConfig.getLocalFileAbsolutePath(context, path)
        }
        else -> null
    }
}

/*
 * Runs JavaScript on a V8 runtime driven by a J2V8 V8Executor thread. setupEngine starts the
 * executor and binds the JS name messageHandler to a Java MessageHandler. executeScript and
 * addLaunchOption then post string arrays whose first element picks the action. A call made before
 * setup has finished retries every 20 ms through EngineHandler. A result returns by callback id:
 * MessageHandler posts it to EngineHandler, which removes the waiting ValueCallback and calls it.
 */
package com.syvonix.lib.applet.service.j2v8

import android.os.Handler
import android.os.Message
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.annotation.Keep
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Array
import com.eclipsesource.v8.V8Object
import com.eclipsesource.v8.V8Value
import com.eclipsesource.v8.utils.V8Executor
import com.syvonix.lib.applet.appservice.AppServiceView
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace

internal open class J2V8AsyncEngine(appService: AppServiceView) : J2V8Engine(appService) {

    /**
     * This flag is written on the executor thread inside setup and read on the caller's thread by
     * whenReady, hence volatile.
     */
    @Volatile private var ready = false
    private lateinit var v8Executor: V8Executor
    /**
     * Keyed by the decimal hashCode of each ValueCallback. EngineHandler removes an entry when it
     * delivers that entry's result, so each stored callback fires at most once.
     */
    private lateinit var postMessageValueCallbacks: MutableMap<String, ValueCallback<String>>
    private lateinit var handler: EngineHandler

    /**
     * Clearing the map and the handler queue drops pending retries and undelivered results, so
     * stored callbacks never fire. If setupEngine never ran, the lateinit fields throw here.
     */
    override fun onDestroy() {
        super.onDestroy()
        v8Executor.forceTermination()
        postMessageValueCallbacks.clear()
        handler.removeCallbacksAndMessages(null) // 清空消息队列
        ready = false
    }

    override fun setupEngine() {
        super.setupEngine()
        postMessageValueCallbacks = mutableMapOf()
        handler = EngineHandler(this)
        // A throwaway WebView supplies the default user agent string, which is captured here so
        // setup can apply it on the executor thread.
        val webView = WebView(activity)
        val userAgent = webView.settings.userAgentString
        v8Executor = object : V8Executor(null, true, "messageHandler") {
            override fun setup(v8: V8) {
                this@J2V8AsyncEngine.setUserAgent(v8, userAgent)
                v8.registerJavaMethod(MessageHandler(this@J2V8AsyncEngine), "messageHandler", "messageHandler", arrayOf(V8Array::class.java))
                // This is set last, so scripts posted earlier keep polling until the handler name
                // is bound.
                ready = true
            }
        }
        v8Executor.start()
    }

    override fun addLaunchOption(params: FinAppInfo.StartParams?) {
        // With null params or a null JSON, the message sends the text {} as the _launchOption
        // value.
        val json = buildStartParamsJson(params)?.toString() ?: "{}"
        val message = arrayOf("add", "_launchOption", json)
        v8Executor.postMessage(*message)
    }

    override fun executeScript(js: String?, callback: ValueCallback<String>?) {
        // A null or blank script completes at once with a null value on the caller's thread,
        // without waiting for readiness.
        if (js == null || js.isBlank()) {
            callback?.onReceiveValue(null)
            return
        }

        fun runScript() {
            try {
                if (callback == null) {
                    val message = arrayOf("executeScript", js)
                    v8Executor.postMessage(*message)
                } else {
                    // If a callback with the same hash is already waiting, it is replaced, and
                    // only the newer one receives the result.
                    val key = callback.hashCode().toString()
                    postMessageValueCallbacks[key] = callback
                    val message = arrayOf("executeScript", js, key)
                    v8Executor.postMessage(*message)
                }
            } catch (t: Exception) {
                t.printStackTrace()
            }
        }

        // 引擎未就绪时每 20ms 重试
        fun whenReady() {
            if (ready) {
                runScript()
            } else {
                handler.postDelayed({ whenReady() }, 20)
            }
        }
        whenReady()
    }

    override fun executeScriptDeferred(js: String, deferred: Boolean) {

        fun runScript() {
            try {
                val message = arrayOf("executeScript", js)
                v8Executor.postMessage(*message)
            } catch (t: Exception) {
                t.printStackTrace()
            }
        }

        fun whenReady() {
            if (ready) {
                runScript()
            } else {
                // Same 20 ms polling as executeScript.
                handler.postDelayed({ whenReady() }, 20)
            }
        }
        whenReady()
    }

    @Keep
    class MessageHandler(private val engine: J2V8AsyncEngine) {
        private val handler get() = engine.handler
        private val v8 get() = engine.v8Runtime()

        @Keep
        fun messageHandler(array: V8Array) {
            val length = array.length()
            val action = array[0]
            FinAppTrace.d("J2V8AsyncEngine", "messageHandler $array, $length, $action")
            when(action) {
                "add" -> {
                    // This action expects [action, property, value]. Only V8Object, String, Int,
                    // Double and Boolean values are stored, and any other type is ignored.
                    if (length < 3) return
                    val property = array[1]?.toString() ?: return
                    val value = array[2]
                    when(value) {
                        is V8Object -> v8.add(property, value as V8Value)
                        is String -> v8.add(property, value)
                        is Int -> v8.add(property, value)
                        is Double -> v8.add(property, value)
                        is Boolean -> v8.add(property, value)
                    }
                }
                "executeScript" -> {
                    if (length < 2) return
                    val script = array[1]?.toString()
                    if (script.isNullOrBlank()) return
                    // A throwing script yields a null result. The text is read before release,
                    // because a released V8Value can no longer be used.
                    val result = try { v8.executeScript(script) } catch (e: Exception) { e.printStackTrace(); null }
                    val resultString = result?.toString()
                    (result as? V8Value)?.release()
                    // Only messages that carry a third element, the callback key, report back. The
                    // result goes to EngineHandler with what = 1, so the callback runs on the
                    // handler's thread.
                    if (length > 2) {
                        val valueCallbackId = array[2]?.toString()
                        if (valueCallbackId.isNullOrBlank()) return
                        val message = mapOf("valueCallbackId" to valueCallbackId, "result" to resultString)
                        handler.obtainMessage(1, message).sendToTarget()
                    }
                }
            }
        }
    }

    /**
     * Handler() with no argument binds to the Looper of the thread that ran setupEngine, so both
     * the retries and the result callbacks run there.
     */
    class EngineHandler(private val engine: J2V8AsyncEngine) : Handler() {
        override fun handleMessage(msg: Message) {
            when(msg.what) {
                1 -> {
                    val map = msg.obj as? Map<String, String?> ?: return
                    val valueCallbackId = map["valueCallbackId"] as String?
                    engine.postMessageValueCallbacks.remove(valueCallbackId)?.onReceiveValue(map["result"])
                }
            }
        }
    }

    companion object

}

/*
 * Exposes downloadFile to the applet and hands each call, with its callback, to a
 * DownloadFileHandler that holds the tasks; other events fail at once.
 */
package com.syvonix.lib.applet.api.request

import android.content.Context
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class DownloadFileApi(
    context: Context,
    apiListener: ApiListener
) : BaseApi(context) {

    private val fileTaskManager = DownloadFileHandler(context, apiListener)

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            EVENT_DOWNLOAD_FILE -> dispatchInvoke(event, param, callback)
            else -> callback.onFail()
        }
    }

    /**
     * Cancels every download still held by the handler when this API is torn down.
     */
    override fun onDestroy() {
        fileTaskManager.cancelAll()
    }

    override fun apis(): Array<String> {
        return arrayOf(
            EVENT_DOWNLOAD_FILE
        )
    }

    /**
     * TaskDispatchApi calls this when the applet aborts a download by task id.
     */
    fun abortTask(taskId: String) {
        fileTaskManager.cancelTask(taskId)
    }

    private fun dispatchInvoke(
        event: String,
        param: JSONObject,
        callback: ICallback
    ) {
        fileTaskManager.download(event, param, callback)
    }

    companion object {
        private const val EVENT_DOWNLOAD_FILE = "downloadFile"
    }
}

/*
 * Handles taskAbort by cancelling a request, download or upload task by id. The handler is chosen
 * by the "type" parameter, and the callback is never invoked.
 */
package com.syvonix.lib.applet.api.request

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class TaskDispatchApi(
    context: Context,
    private val requestHandler: RequestApi?,
    private val downloadHandler: DownloadFileApi?,
    private val uploadHandler: UploadFileApi?
) : BaseApi(context) {
    override fun apis(): Array<String> {
        return arrayOf(EVENT_TASK_ABORT)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // A missing type counts as "request"; an empty or missing taskId makes the call a no-op.
        val type = param.optString("type", "request")
        val taskId = param.optString("taskId")
        if (taskId.isNullOrEmpty()) {
            return
        }
        // Unknown types and absent handlers are ignored.
        when (type) {
            "request" -> {
                requestHandler?.cancelTask(taskId)
            }
            "downloadFile" -> {
                downloadHandler?.abortTask(taskId)
            }
            "uploadFile" -> {
                uploadHandler?.cancelRequest(taskId)
            }
        }
    }

    companion object {
        private const val EVENT_TASK_ABORT = "taskAbort"
    }
}

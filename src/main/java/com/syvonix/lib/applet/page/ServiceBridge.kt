package com.syvonix.lib.applet.page

import android.content.Context
import android.webkit.URLUtil
import android.webkit.ValueCallback
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.display.MimeTypeUtils
import com.syvonix.lib.applet.utils.FileHashUtil
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.modules.imageloader.FileCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException

class ServiceBridge(
    private val appConfig: AppConfig,
    private val pageCore: PageCore,
    private val onEventListener: OnEventListener
) {

    private val context: Context by lazy { pageCore.context }

    fun loadImage(webViewId: String?, data: String?) {
        // 以 base64 的形式把图片回传给 webView
        fun sendImage(src: String? = null, type: String? = null, data: String? = null) {
            JSONObject().put("src", src)
                .put("data", "data:image/$type;base64,$data")
                .let { pageCore.subscribeHandler(webViewId, it.toString()) }
        }

        // Blank input still sends a reply, with no src.
        if (data.isNullOrBlank()) {
            sendImage()
            return
        }
        try {
            val imgSrc = JSONObject(data).optString("src")
            // JSON without src yields an empty string from optString, which is echoed back with no
            // image data.
            if (imgSrc.isNullOrBlank()) {
                sendImage(imgSrc)
                return
            }
            val imgType = MimeTypeUtils.getImageType(imgSrc)
            when {
                URLUtil.isNetworkUrl(imgSrc) -> ImageLoader.get(context)
                    .load(imgSrc, object : FileCallback {
                        override fun onLoadSuccess(file: File) {
                            sendImage(imgSrc, imgType, FileHashUtil.toBase64(file))
                        }

                        override fun onLoadFailure() {
                            sendImage(imgSrc, imgType)
                        }
                    })
                imgSrc.startsWith("finfile://") -> {
                    val imgData = FileHashUtil.toBase64(File(appConfig.getFinFileAbsolutePath(context, imgSrc)))
                    sendImage(imgSrc, imgType, imgData)
                }
                else -> {
                    // The leading slash is stripped so the path is taken relative to the mini-app
                    // source directory; a result outside it gets a reply with no image data.
                    val imgFile = resolveInBase(appConfig.getMiniAppSourcePath(context), imgSrc.removePrefix("/"))
                    if (imgFile == null) {
                        sendImage(imgSrc, imgType)
                        return
                    }
                    val imgData = FileHashUtil.toBase64(imgFile)
                    sendImage(imgSrc, imgType, imgData)
                }
            }
        } catch (e: JSONException) {
            // Malformed JSON is logged and answered with an empty reply.
            e.printStackTrace()
            sendImage()
        }
    }

    /**
     * Canonicalizes both paths, resolving .. and symlinks, and returns the file only if it lies
     * inside the base directory; an IOException also gives null. Example: base /a/src/ and
     * relative ../x.png canonicalize to /a/src and /a/x.png, which lacks the prefix /a/src/, so
     * the result is null.
     */
    private fun resolveInBase(basePath: String, relativePath: String): File? {
        return try {
            val base = File(basePath).canonicalFile
            val file = File(basePath + relativePath).canonicalFile
            val prefix = if (base.path.endsWith(File.separator)) base.path else base.path + File.separator
            if (file.path.startsWith(prefix)) file else null
        } catch (e: IOException) {
            null
        }
    }

    fun notifySubscribeHandler(webViewId: String?, data: String?, callbackId: Int) {
        onEventListener.notifyServiceSubscribeHandler(webViewId, data, callbackId)
    }

    fun loadPackageJs(
        packages: List<com.syvonix.lib.applet.rest.model.Package>,
        value: ValueCallback<String>
    ) {
        onEventListener.notifyServiceLoadPackageJs(packages, value)
    }

}

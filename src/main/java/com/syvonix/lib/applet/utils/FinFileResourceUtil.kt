package com.syvonix.lib.applet.utils

import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.main.FinAppHomeActivity
import java.io.File

object FinFileResourceUtil {

    /** Serves a finfile:// URL a web view asks for from the applet's files; null for others. */
    fun getFinFileResource(activity: FinAppHomeActivity, url: String?): WebResourceResponse? {
        url ?: return null
        val path = activity.finAppletContainer.getAppConfig().getFinFileAbsolutePath(activity, url) ?: return null
        val file = File(path)
        if (!file.isFile) return null
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
        return WebResourceResponse(mimeType, null, file.inputStream())
    }
}

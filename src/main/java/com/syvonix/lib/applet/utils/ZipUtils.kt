package com.syvonix.lib.applet.utils

import net.lingala.zip4j.ZipFile
import java.nio.charset.Charset

interface UnzipCallback {
    fun onStarted()
    fun onSuccess()
    fun onFailure(s: String)
}

object ZipUtils {

    /**
     * Unzips the (password-protected, when a password is given) zip into dest, telling the
     * callback before and after; the file names are read in charset when one is given.
     */
    @JvmStatic
    fun unzip(zipPath: String, dest: String, password: String?, charset: String?, callback: UnzipCallback?) {
        callback?.onStarted()
        try {
            ZipFile(zipPath, password?.toCharArray()).use { zip ->
                charset?.let { zip.charset = Charset.forName(it) }
                zip.extractAll(dest)
            }
        } catch (e: Exception) {
            callback?.onFailure(e.message ?: e.toString())
            return
        }
        callback?.onSuccess()
    }
}

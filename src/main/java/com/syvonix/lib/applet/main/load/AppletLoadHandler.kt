/*
 * Turns launch requests into FinAppStateManager transitions for one home activity. On every call
 * it looks up the container, host, downloader and state manager again through the activity. load,
 * open, restart and resume first delete the applet's cached version directory. Each of them then
 * enters a launching, loading or preparing state and passes on the shared event callback. reset
 * and release instead relaunch the applet in the container, clear its content, hide navigation and
 * move the host to the background.
 */
package com.syvonix.lib.applet.main.load

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.download.AppletDownloader
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletContainer
import com.syvonix.lib.applet.main.callback.AppletEventCallback
import com.syvonix.lib.applet.main.state.FinAppStateManager
import com.syvonix.lib.applet.utils.AppletDirs
import com.syvonix.lib.applet.utils.FileHashUtil
import java.io.File

internal class AppletLoadHandler(
        private val activity: FinAppHomeActivity,
        private val finAppletEventCallback: AppletEventCallback
) : AppletLaunchCallback {

    private fun getContainer(): FinAppletContainer {
        return activity.finAppletContainer
    }

    private fun getHost(): AppletHost {
        return getContainer().getHost()
    }

    private fun getStore(): AppletDownloader {
        return getHost().getStore()
    }

    private fun getLauncher(): FinAppStateManager {
        return getHost().getLauncher()
    }

    override fun load(finAppInfo: FinAppInfo) {
        // Deletes the cached version directory before the state change, so the launching state
        // starts with no files for this app type on disk.
        clearAppletCache(finAppInfo)
        getLauncher().enterLaunchingApplet(finAppInfo, finAppletEventCallback)
    }

    override fun start(finAppInfo: FinAppInfo) {
        // Unlike the other entry points, start keeps the cache and reuses an applet found locally.
        // If the lookup returns null, it takes the same launching path as load, but without
        // clearing the cache.
        val applet = getStore().findLocalApplet(finAppInfo.appId, finAppInfo.appType)
        if (applet == null) {
            FinAppTrace.d(TAG, "startApplet applet : null")
            getLauncher().enterLaunchingApplet(finAppInfo, finAppletEventCallback)
        } else {
            FinAppTrace.d(TAG, "startApplet applet : not null")
            getLauncher().enterLocalApplet(finAppInfo, applet, finAppletEventCallback)
        }
    }

    override fun open(finAppInfo: FinAppInfo) {
        clearAppletCache(finAppInfo)
        // Applets opened from the manager go straight to loading; all others pass through the
        // preparing state first.
        if (finAppInfo.isFromManager) {
            getLauncher().enterLoadingApplet(finAppInfo, finAppletEventCallback)
        } else {
            getLauncher().enterPreparingApplet(finAppInfo, finAppletEventCallback)
        }
    }

    override fun restart(finAppInfo: FinAppInfo) {
        clearAppletCache(finAppInfo)
        getLauncher().enterLoadingApplet(finAppInfo, finAppletEventCallback)
    }

    /**
     * Same sequence as restart: clear the cache, then enter loading whatever the applet's source.
     */
    override fun resume(finAppInfo: FinAppInfo) {
        clearAppletCache(finAppInfo)
        getLauncher().enterLoadingApplet(finAppInfo, finAppletEventCallback)
    }

    override fun reset(finAppInfo: FinAppInfo) {
        val container = getContainer()
        container.launchApplet(finAppInfo)
        container.clearContent()
        // The second argument is true only when the container is not on its top page.
        container.getViewController().setNavigationVisible(false, !container.isTopPage())
        getHost().setNavigationVisible(false, false)
        getHost().setForeground(false)
    }

    /**
     * Runs exactly the reset sequence.
     */
    override fun release(finAppInfo: FinAppInfo) {
        reset(finAppInfo)
    }

    /**
     * Removes the subfolder named after appType inside the app's archive directory. For appType
     * "t", only archiveDir/t is deleted. It returns without deleting anything when appId or
     * appType is blank or when the archive directory is missing.
     */
    fun clearAppletCache(finAppInfo: FinAppInfo) {
        val appId = finAppInfo.appId
        if (appId.isNullOrBlank()) return

        val archiveDir = AppletDirs.getAppArchiveDir(activity, getContainer().rootDir, appId)
        // Also stops when the archive path exists but is a plain file.
        if (!archiveDir.exists() || !archiveDir.isDirectory) return

        val versionType = finAppInfo.appType
        if (versionType.isNullOrBlank()) return

        val versionDir = File(archiveDir, versionType)
        // Only this version subfolder is removed; other subfolders under the archive directory
        // stay.
        if (versionDir.exists()) {
            FileHashUtil.deleteFile(versionDir.absolutePath)
        }
    }

    companion object {
        private const val TAG = "FinAppletLoadEntry"
    }
}

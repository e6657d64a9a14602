/*
 * A layout listener on the home activity that turns changes of the current page into page-hide and
 * page-show events. On every layout it reads the current PageCore from the container's page
 * manager. It compares that page with the one remembered from the previous layout, using path and
 * web view id, and returns early when they match. On a change, the old page is paused and reported
 * hidden, with its closeType taken from the new page's openType. The new page is then shown and
 * reported, and each report carries applet info, the store config's apiServer and a timestamp.
 */
package com.syvonix.lib.applet.page

import android.view.View

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.display.SizeUtils
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletContainer
import com.syvonix.lib.applet.modules.common.eventRecorder

class PageChangeListener(private val activity: FinAppHomeActivity) : View.OnLayoutChangeListener {

    companion object {
        private const val TAG = "OnPageChangeListener"
    }

    /**
     * Null until the first page is seen, so the first change reports a show with no hide.
     */
    private var currentPage: PageCore? = null

    /**
     * Read from the activity on each access instead of being cached in a field.
     */
    private val appletContainer: FinAppletContainer
        get() {
            return activity.finAppletContainer
        }

    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        val pageManager = appletContainer.getPageManager()
        val pageCore = pageManager?.currentPageInfo?.currentPageCore
        if (pageCore == null) {
            FinAppTrace.d(TAG, "onLayoutChange pageCore is null")
            return
        }
        FinAppTrace.d(TAG, "onLayoutChange pageCore pageId : ${pageCore.pageWebView.viewId} & pagePath : ${pageCore.path}")
        // Layouts that keep the same page return here, so resizes and redraws report nothing.
        if (isSamePage(currentPage, pageCore)) {
            FinAppTrace.d(TAG, "onLayoutChange isSamePage")
            return
        }

        val lastPage = currentPage
        if (lastPage != null) {
            // The outgoing page records how the incoming page was opened before its hide event is
            // sent.
            lastPage.closeType = pageCore.openType
            reportPageHide(lastPage)
        }

        currentPage = pageCore

        reportPageShow(pageCore)
    }

    /**
     * Returns false whenever either page is null. Both path and web view id must match, so the
     * same path in a new web view counts as a new page.
     */
    private fun isSamePage(p1: PageCore?, p2: PageCore?): Boolean {
        if (p1 == null && p2 == null) return false
        if (p1 == null) return false
        if (p2 == null) return false
        return p1.path == p2.path && p1.pageWebView.viewId == p2.pageWebView.viewId
    }

    private fun reportPageShow(pageCore: PageCore) {
        val pageId = pageCore.pageWebView.viewId
        val pagePath = pageCore.path
        FinAppTrace.d(TAG, "onPageShow pageId : $pageId & pagePath : $pagePath")
        // The page's own onPageShow runs before the event is recorded, just as pauseAll runs
        // before a hide is recorded.
        pageCore.onPageShow()

        val finAppInfo = activity.mFinAppInfo

        eventRecorder.reportPageShow(finAppInfo.appId.orEmpty(),
                finAppInfo.appVersion.orEmpty(),
                SizeUtils.orZero(finAppInfo.sequence),
                finAppInfo.isGrayVersion,
                finAppInfo.frameworkVersion.orEmpty(),
                finAppInfo.groupId.orEmpty(),
                appletContainer.getStoreConfig().apiServer,
                pageId.toString(),
                pagePath,
                System.currentTimeMillis())
    }

    private fun reportPageHide(pageCore: PageCore) {
        val pageId = pageCore.pageWebView.viewId
        val pagePath = pageCore.path
        FinAppTrace.d(TAG, "onPageHide pageId : $pageId & pagePath : $pagePath")
        pageCore.pauseAll()

        val finAppInfo = activity.mFinAppInfo

        eventRecorder.reportPageHide(finAppInfo.appId.orEmpty(),
                finAppInfo.appVersion.orEmpty(),
                SizeUtils.orZero(finAppInfo.sequence),
                finAppInfo.isGrayVersion,
                finAppInfo.frameworkVersion.orEmpty(),
                finAppInfo.groupId.orEmpty(),
                appletContainer.getStoreConfig().apiServer,
                pageId.toString(),
                pagePath,
                System.currentTimeMillis())

    }
}

/*
 * Puts a failed page's error on the loading page: onCreate hides its loading layout, shows its
 * failure layout and fills that layout's title and message from the error.
 */
package com.syvonix.lib.applet.main.state.resultstate

import android.view.View
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.page.PageCore

/** A page failed to show: its error takes the screen instead. */
internal class PageErrorState(
    activity: FinAppHomeActivity,
    val pageCore: PageCore,
    val error: Error
) : AbsFinAppletState(activity) {

    override fun onCreate() {
        super.onCreate()
        loadingPage.loadingLayout.visibility = View.GONE
        loadingPage.failureLayout.visibility = View.VISIBLE
        // If the failure layout lacks the title or message view, the safe call skips that text
        // instead of throwing.
        loadingPage.failureLayout.findViewById<TextView>(R.id.fin_applet_failure_title)?.text = error.title
        loadingPage.failureLayout.findViewById<TextView>(R.id.fin_applet_failure_message)?.text = error.msg
    }
}

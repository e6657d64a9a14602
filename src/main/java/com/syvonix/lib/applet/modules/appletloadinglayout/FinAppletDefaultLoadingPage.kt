package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.syvonix.lib.applet.R

/** The SDK's loading page: a progress spinner with a text, and a failure title and message. */
class FinAppletDefaultLoadingPage(context: Context) : IFinAppletLoadingPage(context) {

    init {
        LayoutInflater.from(context).inflate(R.layout.fin_applet_loading_page, this, true)
    }

    override val loadingLayout: View = findViewById<View>(R.id.fin_applet_loading)!!

    override val failureLayout: View = findViewById<View>(R.id.fin_applet_failure)!!
}

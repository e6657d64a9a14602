package com.syvonix.lib.applet.client

import android.app.Application
import com.syvonix.lib.applet.adaptive.AdaptiveRegistry
import com.syvonix.lib.applet.sdk.api.IAppletHandler

/**
 * The host app's entry to the SDK: [init] it once with the Application and the SDK's config, set
 * the [appletHandler], then start applets through [appletApiManager].
 */
object FinAppClient {

    var application: Application? = null
        private set

    var finAppConfig: FinAppConfig? = null
        private set

    lateinit var appletHandler: IAppletHandler

    internal val appletApiManager = AppletApiManager()

    fun init(application: Application, finAppConfig: FinAppConfig) {
        this.application = application
        this.finAppConfig = finAppConfig
        AdaptiveRegistry.registerCallbacks(application)
    }
}

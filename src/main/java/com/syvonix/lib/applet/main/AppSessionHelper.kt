package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppConfig

/** The applet session of this process: the config its applet was started with. */
internal object AppSessionHelper {

    @Volatile
    private var config: FinAppConfig? = null

    fun register(appId: String, provider: FinAppContextProvider) {
        config = provider.appContext.finAppConfig
    }

    fun isReady() = config != null

    val finAppConfig: FinAppConfig
        get() = config ?: throw IllegalStateException("No applet session in this process")
}

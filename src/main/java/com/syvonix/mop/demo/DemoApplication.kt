package com.syvonix.mop.demo

import android.app.Application
import android.content.Context
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig

/**
 * The demo host: initialises the SDK with the store its settings name and installs its handler.
 */
class DemoApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        val storeConfig = FinStoreConfig(
            sdkKey = getString(R.string.demo_sdk_key),
            sdkSecret = getString(R.string.demo_sdk_secret),
            apiServer = settings(this).getString(KEY_API_SERVER, null) ?: getString(R.string.demo_api_server),
            storeName = getString(R.string.demo_store_name)
        )
        val config = FinAppConfig().apply {
            finStoreConfigs = listOf(storeConfig)
            appletText = getString(R.string.demo_applet_text)
        }
        FinAppClient.init(this, config)
        FinAppClient.appletHandler = AppletHandler(this)
    }

    companion object {
        /** The demo's settings: the store's address and the applet the launcher opens. */
        fun settings(context: Context) = context.getSharedPreferences("demo_settings", Context.MODE_PRIVATE)

        const val KEY_API_SERVER = "apiServer"
        const val KEY_APPLET_ID = "appletId"
    }
}

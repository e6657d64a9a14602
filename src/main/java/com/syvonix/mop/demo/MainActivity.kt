/*
 * Launcher activity that reads the applet id from the demo settings, falling back to a string
 * resource, and asks the SDK to start that applet.
 */
package com.syvonix.mop.demo

import android.app.Activity
import android.os.Bundle
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo

/** The demo's launcher: opens the applet its settings name. */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A stored id overrides the built-in one.
        val appId = DemoApplication.settings(this).getString(DemoApplication.KEY_APPLET_ID, null)
            ?: getString(R.string.demo_applet_id)
        FinAppClient.appletApiManager.startApp(
            this, appId, startParams = FinAppInfo.StartParams(), useCache = true, isLoadLatestVersion = false
        )
    }
}

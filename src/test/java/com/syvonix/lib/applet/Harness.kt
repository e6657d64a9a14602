package com.syvonix.lib.applet

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import com.syvonix.lib.applet.ipc.FinAppAidlService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The host's part that Robolectric doesn't play: binding the declared AIDL server. */
object Harness {

    fun bindAidlServer(app: Application) {
        val intent = Intent("${app.packageName}.action.APP_AIDL_SERVER").setPackage(app.packageName)
        val service = Robolectric.setupService(FinAppAidlService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, FinAppAidlService::class.java), service.onBind(intent)
        )
    }
}

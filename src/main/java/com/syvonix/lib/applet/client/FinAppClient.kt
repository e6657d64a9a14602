package com.syvonix.lib.applet.client

import android.app.Application
import android.os.AsyncTask
import com.syvonix.lib.applet.crash.CrashReporter
import com.syvonix.lib.applet.modules.common.hostEventRecorder
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.report.CommonReporter
import com.syvonix.lib.applet.report.EventRecorder
import com.syvonix.lib.applet.report.PrivateReporter
import com.syvonix.lib.applet.gray.GrayVersionManager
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
        CrashReporter.init()
        // The host's recorder, with a private APM reporter for each of its stores.
        hostEventRecorder = EventRecorder()
        finAppConfig.finStoreConfigs.forEach { PrivateReporter(application, finAppConfig, FinStore(it)).register() }
        // Each store's common report, if its data changed; off the main thread, as it asks the store for its licence config.
        finAppConfig.finStoreConfigs.forEach { AsyncTask.THREAD_POOL_EXECUTOR.execute { CommonReporter(application, finAppConfig, FinStore(it)).reportIfChanged() } }
        GrayVersionManager.collectDeviceInfo()
        AdaptiveRegistry.registerCallbacks(application)
    }
}

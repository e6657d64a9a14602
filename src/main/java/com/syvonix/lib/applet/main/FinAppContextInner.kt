package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.domain.DomainCertStore
import com.syvonix.lib.applet.domain.DomainChecker
import com.syvonix.lib.applet.performance.PerformanceManagerImpl
import com.syvonix.lib.applet.filestore.StoreManager
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.utils.OkHttpUtil

/** The running applet's context, read from its container. */
class FinAppContextInner(private val container: FinAppletContainer, activity: FinAppHomeActivity) : FinAppContext {

    /** Empty until the start intent's info is read. */
    override val appId: String
        get() = if (container.isInitialized()) finAppInfo.appId else ""

    override val finAppConfig: FinAppConfig
        get() = container.getFinAppConfig()

    override val appConfig: AppConfig
        get() = container.getAppConfig()

    override val okHttpUtil = OkHttpUtil()

    override val finAppInfo: FinAppInfo
        get() = container.getFinAppInfo()

    override var startParams: FinAppInfo.StartParams?
        get() = finAppInfo.startParams
        set(value) {
            finAppInfo.startParams = value
        }

    override val domainCrtChecker = DomainCertStore()

    override val storeManager: StoreManager = StoreManager.getInstance(activity.application)

    override val performanceManager: IAppletPerformanceManager = PerformanceManagerImpl(activity)

    private val checker by lazy { DomainChecker(this, finAppInfo.appRuntimeDomain, false) }

    /** Checks the URLs of the applet's network calls against its domains; none before its info is read. */
    fun getDomainChecker(): DomainChecker? = if (container.isInitialized()) checker else null

    /** Loads the applet's packages as its pages need them. */
    internal val preloadController
        get() = container.getAppDataSource().getPreloadController()
}

/*
 * Defines the per-applet context: its id, configuration, HTTP helper, storage, domain-certificate
 * and performance services. Implementers supply the abstract properties. isLocalApplet,
 * isLocalAssetsApplet and frameworkVersion are computed from finAppInfo on each access, and
 * isStrongVerify is computed from appConfig.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.filestore.StoreManager
import com.syvonix.lib.applet.domain.DomainCertStore
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.utils.OkHttpUtil

/**
 * 小程序上下文信息
 */
interface FinAppContext {

    val appId: String

    // 小程序的相关信息
    val finAppConfig: FinAppConfig

    // 小程序的一些配置开关
    val appConfig: AppConfig

    val okHttpUtil: OkHttpUtil

    val isLocalApplet: Boolean
        get() = AppTypeChecker.isLocalApplet(finAppInfo)

    val isLocalAssetsApplet: Boolean
        get() = AppTypeChecker.isLocalAssetsApplet(finAppInfo)

    val finAppInfo: FinAppInfo

    // 启动时传递过来的小程序参数
    var startParams: FinAppInfo.StartParams?

    // 框架版本
    val frameworkVersion: String
        get() = finAppInfo.frameworkVersion

    // 域名检查
    val domainCrtChecker: DomainCertStore

    // 存储控制器
    val storeManager: StoreManager

    // 性能管理
    val performanceManager: IAppletPerformanceManager

    /**
     * 判断域名是否为严格校验模式（是否在配置的域名列表中）
     */
    fun isStrongVerify(urlOrHost: String?): Boolean {
        if (urlOrHost.isNullOrBlank()) return false
        // Compares by exact string equality with each configured domain, so a full URL does not
        // match an entry that holds only its host. A null domain list gives false.
        return appConfig.domains?.any { urlOrHost == it } == true
    }
}

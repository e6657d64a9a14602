/*
 * Hands out one process-wide set of file stores. Single stores are created lazily on first
 * request, while organ and report stores are cached per key, so repeated calls with the same key
 * return the same instance.
 */
package com.syvonix.lib.applet.filestore

import android.app.Application

class StoreManager private constructor(private val application: Application, private val isDebug: Boolean) {

    companion object {

        @Volatile
        private var instance: StoreManager? = null

        /**
         * Uses double-checked locking on the volatile field; isDebug only takes effect on the call
         * that creates the instance, and later values are ignored.
         */
        fun getInstance(application: Application, isDebug: Boolean = true): StoreManager {
            return instance ?: synchronized(this) {
                instance ?: StoreManager(application, isDebug).apply {
                    instance = this
                }
            }
        }

    }

    private val organStores: LinkedHashMap<String, DomainCrtStore> = linkedMapOf()
    private val appletCache by lazy { AppletCache(application, isDebug) }
    /**
     * The used-applet store is built with secure set to false.
     */
    private val usedApplets by lazy { UsedAppletStore(application, false) }
    private val renderingCaches by lazy { RenderingCacheStore(application) }
    private val reportStores: LinkedHashMap<String, ReportEventStore> = linkedMapOf()
    private val privacySettings by lazy { PrivacySettingStore(application) }

    fun getRenderingCacheStore(): RenderingCacheStore {
        return renderingCaches
    }

    fun getOrganStore(organId: String): DomainCrtStore {
        return organStores[organId] ?: DomainCrtStore(application, organId).apply {
            organStores[organId] = this
        }
    }

    fun getAppletStore(): AppletCache {
        return appletCache
    }

    fun getUsedAppletStore(): UsedAppletStore {
        return usedApplets
    }

    fun getReportStore(apiUrl: String): ReportEventStore {
        val tUrl = apiUrl.removePrefix("https://")
            .removePrefix("http://")
        return reportStores[tUrl] ?: ReportEventStore(application, tUrl).apply {
            reportStores[tUrl] = this
        }
    }

    fun getPrivacySettingStore(): PrivacySettingStore {
        return privacySettings
    }
}

package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.client.FinStoreConfig

/** One of the host's applet stores, as its reporters reach it. */
class FinStore(private val finStoreConfig: FinStoreConfig) {

    private val commonStore = CommonStore(finStoreConfig)

    fun getFinStoreConfig() = finStoreConfig

    fun getCommonStore() = commonStore
}

/*
 * Builds an AppletStoreApi proxy from MopRetrofitProvider.instance, through either its V1 or its
 * V2 Retrofit. Each call creates a new proxy.
 */
package com.syvonix.lib.applet.net.api

import com.syvonix.lib.applet.net.MopRetrofitProvider

object AppletStoreApiProvider {
    fun getStoreApi(): AppletStoreApi {
        return MopRetrofitProvider.retrofitV1Of(MopRetrofitProvider.instance)
            .create(AppletStoreApi::class.java)
    }

    fun getSecondaryStoreApi(): AppletStoreApi {
        return MopRetrofitProvider.retrofitV2Of(MopRetrofitProvider.instance)
            .create(AppletStoreApi::class.java)
    }

}

package com.syvonix.lib.applet.rest.model

import com.google.gson.Gson
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.filestore.AppletCache

/**
 * An applet version as the store sends it: the store's fields of FinApplet.
 */
class FinStoreApp : FinApplet() {

    /**
     * The applet record to keep: this reply's fields, stamped with the type asked for, the store
     * and the hashcode; the cached record of the same package keeps its path and last use.
     * Null when the reply names no applet.
     */
    fun toFinApplet(store: AppletCache, appType: String, apiServer: String, hashcode: String?): FinApplet? {
        if (id.isNullOrBlank()) return null
        val applet = Gson().fromJson(Gson().toJson(this), FinApplet::class.java)
        applet.appletType = appType
        applet.apiUrl = apiServer
        applet.hashcode = hashcode
        store.load(id)?.let { local ->
            applet.timeLastUsed = local.timeLastUsed
            if (local.fileMd5 == applet.fileMd5) applet.path = local.path
        }
        return applet
    }
}

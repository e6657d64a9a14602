package com.syvonix.lib.applet.filestore

import android.content.Context
import com.syvonix.lib.applet.db.entity.DomainCrt

class DomainCrtStore(context: Context, private val organId: String) : EntityStore<DomainCrt>(context) {
    override fun getKey(entity: DomainCrt): String = entity.domain

    /**
     * Certificates are partitioned per organId, so stores for different organizations never share
     * files.
     */
    override val directory: String
        get() = ("/domaincrt/" + organId)

    override fun deserialize(content: String): DomainCrt = gson.c(content, DomainCrt::class.java)
}

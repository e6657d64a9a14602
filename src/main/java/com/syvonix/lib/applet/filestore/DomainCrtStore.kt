/*
 * Stores DomainCrt records keyed by domain under a path that adds the organ id, so each
 * organization gets its own directory. Records are parsed with Gson.
 */
package com.syvonix.lib.applet.filestore

import android.content.Context
import com.syvonix.lib.applet.db.entity.DomainCrt

class DomainCrtStore(context: Context, private val organId: String) : EntityStore<DomainCrt>(context) {
    override fun getKey(entity: DomainCrt): String = entity.domain

    override fun getPath() = "/domaincrt/" + organId

    override fun deserialize(content: String): DomainCrt = gson.fromJson(content, DomainCrt::class.java)
}

/*
 * Stores FinApplet entities as encoded JSON files under the applet directory, each file named by
 * the applet id. The constructor flag switches the in-memory cache on or off.
 */
package com.syvonix.lib.applet.filestore

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet

class AppletCache(context: Context, cacheEnabled: Boolean) :
        AppletDao<FinApplet>(context, cacheEnabled) {

    override fun getKey(entity: FinApplet): String = entity.id

    override fun deserialize(content: String): FinApplet {
        return gson.fromJson(content, FinApplet::class.java)
    }

    override val directory: String
        get() = "/applet"
}

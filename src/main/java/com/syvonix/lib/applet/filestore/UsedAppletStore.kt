/*
 * Records applets a user has used, storing the id, last-use time, use count and user id for each
 * entry under a fixed path.
 */
package com.syvonix.lib.applet.filestore

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.db.entity.UsedApplet

class UsedAppletStore(context: Context, secure: Boolean) : EntityStore<UsedApplet>(context, secure) {

    override fun getKey(entity: UsedApplet): String {
        // A null userId adds nothing, so id "a1" with user "u" gives "a1u" and with no user gives
        // "a1".
        return entity.id + (entity.userId ?: "")
    }

    override fun deserialize(content: String): UsedApplet? {
        return gson.fromJson(content, UsedApplet::class.java)
    }

    override fun getPath(): String {
        return "/usedapplet"
    }

    fun add(applet: FinApplet, userId: String) {
        put(UsedApplet(applet.id, applet.timeLastUsed, applet.numberUsed, userId))
    }
}

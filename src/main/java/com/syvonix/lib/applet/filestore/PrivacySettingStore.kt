/*
 * Stores one PrivacySetting per applet as an encoded JSON file under the privacysetting directory,
 * named by app id, with the in-memory cache on by default.
 */
package com.syvonix.lib.applet.filestore

import android.content.Context
import com.syvonix.lib.applet.rest.model.PrivacySetting

class PrivacySettingStore(context: Context) : AppletDao<PrivacySetting>(context) {

    override fun getKey(entity: PrivacySetting): String = entity.appId

    override fun deserialize(content: String): PrivacySetting {
        return gson.fromJson(content, PrivacySetting::class.java)
    }

    override val directory: String
        get() = "/privacysetting"
}

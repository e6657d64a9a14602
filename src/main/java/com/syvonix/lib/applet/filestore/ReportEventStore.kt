/*
 * Stores report events for one API address under their own path, keyed by event id. A cached count
 * is set to the list size by load and save, and reset to null by remove.
 */
package com.syvonix.lib.applet.filestore

import android.content.Context
import com.syvonix.lib.applet.db.entity.ReportEvent

class ReportEventStore(context: Context, private val apiUrl: String) : JsonLineStore<ReportEvent>(context) {

    // Number of stored events, null while unknown
    private var eventCount: Int? = null

    fun addEvent(entity: ReportEvent) {
        // When the count is unknown it stays null rather than becoming 1, because earlier events
        // may already be in the file.
        eventCount = eventCount?.let { it + 1 }
        append(entity)
    }

    override fun getKey(entity: ReportEvent): String {
        return entity.id
    }

    override fun deserialize(content: String): ReportEvent? {
        return gson.fromJson(content, ReportEvent::class.java)
    }

    override fun getPath(): String {
        return "/reportevent/$apiUrl"
    }

    override fun load(id: String): List<ReportEvent>? {
        return super.load(id).apply { eventCount = this?.size }
    }

    override fun remove(id: String) {
        eventCount = null
        super.remove(id)
    }

    override fun save(entity: List<ReportEvent>) {
        eventCount = entity.size
        super.save(entity)
    }
}

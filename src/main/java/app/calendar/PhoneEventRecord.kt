/*
 * Links an Odoo meeting id to its phone calendar event and keeps the sync key, the title and two
 * times.
 */
package app.calendar

import org.json.JSONObject

class PhoneEventRecord(
    val odooEventId: Int,
    val phoneEventId: Long,
    val calendarId: Long,
    val syncKey: String,
    val title: String,
    val remoteModified: Long,
    val syncedAt: Long
) {
    /**
     * Writes each field under a short key, for example odooEventId as "o" and syncKey as "op".
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("o", odooEventId)
            .put("p", phoneEventId)
            .put("c", calendarId)
            .put("op", syncKey)
            .put("t", title)
            .put("s", remoteModified)
            .put("a", syncedAt)
}

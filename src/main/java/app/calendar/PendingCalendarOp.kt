/*
 * Holds one calendar change that is in progress and writes it to JSON with toJson.
 * physicalSubmitted is the only field that can change after the object is created.
 */
package app.calendar

import org.json.JSONObject

/**
 * One calendar change that is in motion, stored as JSON.
 */
class PendingCalendarOp(
    val opId: String,
    val eventId: Long,
    val calendarId: Long,
    val title: String?,
    val startTime: Long,
    val endTime: Long,
    val allDay: Boolean,
    val createdAt: Long,
    var physicalSubmitted: Boolean,
) {
    /**
     * Keys are short codes, such as "s" for startTime. With org.json, a null title leaves the
     * "title" key out.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("op", opId).put("id", eventId).put("cal", calendarId)
        .put("title", title).put("s", startTime).put("e", endTime)
        .put("ad", allDay).put("c", createdAt).put("u", physicalSubmitted)
}

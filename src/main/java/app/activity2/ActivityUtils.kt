/*
 * Timing helpers for the scheduled slots and quiet hours, plus readers for Odoo JSON values and a
 * plural label.
 */
package app.activity2

import org.json.JSONObject
import java.time.Duration
import java.time.LocalTime
import java.time.ZonedDateTime

internal fun pluralize(count: Int, noun: String): String {
    // pluralize(1, "call") gives "1 call", and pluralize(0, "call") gives "0 calls".
    val word = if (count == 1) noun else "${noun}s"
    return "$count $word"
}

internal fun isWithinSlot(now: ZonedDateTime, slotMin: Int): Boolean {
    val slotStart = ZonedDateTime.of(now.toLocalDate(), LocalTime.of(slotMin / 60, slotMin % 60), now.zone)
    // True from two minutes before the slot until four hours after it. With slot 540 (09:00),
    // 08:58 and 12:59 are true, while 13:00 is false.
    return !now.isBefore(slotStart.minusMinutes(2)) && Duration.between(slotStart, now).toHours() < 4
}

internal fun nextSlotTime(now: ZonedDateTime, slotMin: Int, quiet: QuietHours): ZonedDateTime {
    val slotTime = LocalTime.of(slotMin / 60, slotMin % 60)
    var next = ZonedDateTime.of(now.toLocalDate(), slotTime, now.zone)
    // A slot one minute or less ahead of now moves to tomorrow.
    if (!next.isAfter(now.plusMinutes(1))) next = ZonedDateTime.of(now.toLocalDate().plusDays(1), slotTime, now.zone)
    return clampToWorkingHours(next, quiet)
}

// Moves a time that falls inside the quiet hours to the end of them; quiet hours may wrap past midnight.
internal fun clampToWorkingHours(t: ZonedDateTime, quiet: QuietHours): ZonedDateTime {
    val end = quiet.endMin
    if (!quiet.isQuietAt(t)) return t
    val endTime = LocalTime.of(end / 60, end % 60)
    val minutes = t.hour * 60 + t.minute
    // For quiet hours 1320–420 (22:00–07:00), 23:30 shifts to 07:00 the next day, and 03:00 shifts
    // to 07:00 the same day.
    val dateForEnd = if (quiet.startMin < end || minutes < quiet.startMin) t.toLocalDate() else t.toLocalDate().plusDays(1)
    val shiftTo = ZonedDateTime.of(dateForEnd, endTime, t.zone)
    return if (shiftTo.isBefore(t)) t else shiftTo
}

internal fun optTrimmedString(key: String, json: JSONObject): String {
    val raw = json.opt(key)
    // Odoo sends false for empty fields, so false and null both become "".
    if (raw == null || raw == JSONObject.NULL || raw == false) return ""
    return raw.toString().trim()
}

// Display name of a many2one value given as an [id, name] pair.
internal fun optSecondString(key: String, json: JSONObject): String {
    return json.optJSONArray(key)?.optString(1) ?: ""
}

package app.activity

import app.velmelor.DeadlineCalendar
import java.time.Instant
import java.time.ZoneId

object DateTimes {
/** The calendar date of this instant in [zone], together with its epoch milliseconds. */
fun toDateValue(instant: Instant, zone:ZoneId) =
        DeadlineCalendar(zone, instant.atZone(zone).toLocalDate(), instant.toEpochMilli())

fun calendarFor(instant: Instant, zone: ZoneId) = toDateValue(instant, zone)

fun calendarAt(instant: Instant, zone: ZoneId) = toDateValue(instant, zone)

fun dayOf(instant: Instant, zone: ZoneId) = toDateValue(instant, zone)

fun at(instant: Instant, zone: ZoneId) = toDateValue(instant, zone)

fun formatInstant(instant:Instant):String =
        DeadlineCalendar.DATE_TIME_FORMAT.format(instant)

/** The UTC "yyyy-MM-dd HH:mm:ss" text Odoo stores datetimes in. */
fun toOdooTime(instant: Instant): String = formatInstant(instant)

/**
 * A timezone from a server value, or null when the value is blank, "false"
 * or not a zone id.
 */
fun parseZone(zone: String?): ZoneId? {
    var z: ZoneId? = null
    if (zone != null) {
        var s: String? = zone
        // Odoo sends "false" for an empty value.
        if (zone.isBlank() || zone == "false") s = null
        // An invalid zone id yields null instead of an exception.
        z = s?.runCatching { ZoneId.of(this) }?.getOrNull()
    }
    return z
}
}

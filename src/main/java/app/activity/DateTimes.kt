package app.activity

import app.velmelor.DeadlineCalendar
import java.time.Instant
import java.time.ZoneId

/** The calendar date of this instant in [zone], together with its epoch milliseconds. */
internal fun Instant.toDateValue(zone:ZoneId) =
        DeadlineCalendar(zone, atZone(zone).toLocalDate(), toEpochMilli())

fun formatInstant(instant:Instant):String =
        DeadlineCalendar.FORMATTER.format(instant)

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

package util

import app.util.DateUtils
import app.velmelor.DeadlineCalendar
import java.time.Instant
import java.time.ZoneId

/** The Odoo user's time zone and the day My day is built for. */
object TimeZones {
    /** The zone Odoo names, or null when it names none or an unknown one. */
    fun parse(tz: String?): ZoneId? = DateUtils.parseZone(tz)

    /** The calendar day of [instant] in [zone], as My day's loaders bucket deadlines by it. */
    fun dayOf(instant: Instant, zone: ZoneId): DeadlineCalendar =
        DeadlineCalendar(zone, instant.atZone(zone).toLocalDate(), instant.toEpochMilli())
}

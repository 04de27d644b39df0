/*
 * Models one calendar meeting and works out its local times and the local dates it covers.
 * startLocal and stopLocal read the UTC start and stop text with parseDateTime and
 * DATE_TIME_FORMAT, then shift it into the zone of the given DeadlineCalendar. expandDates and
 * timeLabel build on those two methods. All-day events use their date fields instead. fromStored
 * rebuilds an event from the short JSON keys of the stored plan, and the alias getters expose
 * fields under the stored-plan names.
 */
package app.activity3

import app.velmelor.DeadlineCalendar
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONObject

class CalendarEvent constructor(
    val id: Int,
    val name: String,
    val startUtc: String,
    val stopUtc: String,
    val allDay: Boolean,
    val startDate: String,
    val stopDate: String,
    val duration: Double,
    val location: String,
    val videoUrl: String,
    val descriptionHtml: String,
    val partnerIds: List<Int>,
    val partnerNames: List<String>,
    val userId: Int,
    val userName: String?,
    val alarmNames: List<String>,
    val alarmIds: List<Int>,
    val privacy: String,
    val showAs: String,
    val recurring: Boolean,
    val recurrenceText: String,
    val resModel: String,
    val resId: Int,
    val myStatus: String,
    val categNames: List<String>,
) {
    /** Every date this event touches, inclusive, at most 31 of them. For a timed
     * event only the start/stop *dates* matter, not their times. */
    fun expandDates(info: DeadlineCalendar): List<LocalDate> {
        val first: LocalDate
        val last: LocalDate
        val mode: Int
        // If start_date doesn't parse as an ISO date, info.parseDate is tried on the UTC start
        // text. If both fail, the event covers no dates.
        if (allDay) { // all-day → whole-day range
            var start = runCatching { LocalDate.parse(startDate) }.getOrNull()
            if (start == null) {
                start = info.parseDate(startUtc)
            }
            if (start == null) {
                return emptyList()
            }
            val s = runCatching { LocalDate.parse(stopDate) }.getOrNull()
            first = start
            // A missing or unparseable stop date makes the all-day event cover its start date
            // only.
            last = s ?: start
            mode = 0
        } else { // timed → span by their local start/stop dates
            val startLdt = startLocal(info)
            // A timed event whose start can't be parsed covers no dates, whatever its stop is.
            if (startLdt == null) {
                return emptyList()
            }
            first = startLdt.toLocalDate()

            val stopLdt = stopLocal(info)

            // Example: a meeting from 22:00 to the following 00:00 local covers only the start
            // day, while one from 22:00 to 00:30 covers both days.
            last = if (stopLdt != null) {
                var endDay = stopLdt.toLocalDate()

                // an end exactly at local midnight belongs to the previous calendar day.
                if (stopLdt.toLocalTime() == LocalTime.MIDNIGHT) {
                    endDay = endDay.minusDays(1)
                }

                endDay
            } else {
                // Without a parseable stop, only the start date is produced.
                first
            }
            mode = 1
        }

        // The sequence starts at first and stops before the first day after the later of first and
        // last, with at most 31 days. A last date earlier than first therefore yields first alone.
        return generateSequence(first) { it.plusDays(1) }
            .takeWhile(DateNotAfterFilter(first, last, mode))
            .take(31)
            .toList()
    }

    /** UTC instants converted to the user's local wall-clock time/date. */
    fun startLocal(info: DeadlineCalendar): LocalDateTime? {
        // The start is read as "yyyy-MM-dd HH:mm:ss" in UTC and moved to info.zone. With a zone at
        // +02:00, 12:00:00 becomes 14:00 local, and a 23:00 UTC start falls on the next local date
        // at 01:00.
        val dashboard = parseDateTime(startUtc)

        if (dashboard == null) {
            return null
        }

        return dashboard.atZone(ZoneOffset.UTC).withZoneSameInstant(info.zone).toLocalDateTime()
    }

    fun stopLocal(info: DeadlineCalendar): LocalDateTime? {
        // The stop is converted the same way as the start; unparseable text gives null.
        val dashboard = parseDateTime(stopUtc)

        if (dashboard == null) {
            return null
        }

        return dashboard.atZone(ZoneOffset.UTC).withZoneSameInstant(info.zone).toLocalDateTime()
    }

    fun timeLabel(info: DeadlineCalendar): String {
        // All-day events get a fixed text without their times being parsed.
        if (allDay) {
            return "All day"
        }

        var zone = startLocal(info)

        // An unparseable start gives an empty label. Without a parseable stop, the start time is
        // shown alone, with no " - " part.
        if (zone == null) {
            return ""
        }

        val stop = stopLocal(info)

        val pattern = DateTimeFormatter.ofPattern("")

        val start = zone.format(pattern)

        var end = ""

        if (stop != null) {
            end = " - " + stop.format(pattern)
        }

        return start + end
    }

    // The fields under the names the stored plan (PlanCache, PlanUtils) uses.
    val start: String get() = startUtc
    val stop: String get() = stopUtc
    val description: String get() = descriptionHtml
    val attendeeIds: List<Int> get() = partnerIds
    val attendeeNames: List<String> get() = partnerNames
    val organizerId: Int get() = userId
    val organizerName: String? get() = userName
    val alarms: List<String> get() = alarmNames
    val recurrent: Boolean get() = recurring
    val recurrenceRule: String get() = recurrenceText
    val categories: List<String> get() = categNames
    /** The user's answer (needsAction, accepted, tentative, declined). */
    val state: String get() = myStatus
    /** Sort key of the start: the date of an all-day event, else its UTC start. */
    val startSort: String get() = if (allDay) startDate else startUtc
    /** The tie-break after the start. */
    val shareId: Int get() = id

    companion object {
        /** Reads a meeting back from the stored plan (the keys PlanCache.storePlan writes). */
        fun fromStored(o: JSONObject): CalendarEvent {
            // Both helpers turn a missing array into an empty list, and each element is read with
            // optInt or optString.
            fun ints(key: String) = o.optJSONArray(key)?.let { a -> List(a.length()) { a.optInt(it) } } ?: emptyList()
            fun strings(key: String) = o.optJSONArray(key)?.let { a -> List(a.length()) { a.optString(it) } } ?: emptyList()
            // Values are passed by position in constructor order. A missing "du" becomes 0.0, and
            // an empty "on" becomes a null organizer name.
            return CalendarEvent(
                o.optInt("id"), o.optString("n"), o.optString("s"), o.optString("e"), o.optBoolean("ad"),
                o.optString("sd"), o.optString("ed"), o.optDouble("du", 0.0), o.optString("lo"), o.optString("vu"),
                o.optString("de"), ints("ai"), strings("an"), o.optInt("oi"), o.optString("on").ifEmpty { null },
                strings("al"), ints("alid"), o.optString("pr"), o.optString("sa"), o.optBoolean("rc"),
                o.optString("rt"), o.optString("rm"), o.optInt("ri"), o.optString("ms"), strings("ca"),
            )
        }

        /**
         * These are the calendar.event field names that parseEvent reads from each record.
         */
        val EVENT_FIELDS = listOf(
            "name",
            "start",
            "stop",
            "allday",
            "start_date",
            "stop_date",
            "duration",
            "location",
            "videocall_location",
            "description",
            "partner_ids",
            "user_id",
            "alarm_ids",
            "privacy",
            "show_as",
            "recurrency",
            "recurrence_id",
            "res_model",
            "res_id",
            "current_status",
            "categ_ids",
        )

        /**
         * The server's datetime text has a space between date and time and no zone, which ISO
         * LocalDateTime.parse would reject, so parseDateTime uses this pattern instead.
         */
        val DATE_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    }
}

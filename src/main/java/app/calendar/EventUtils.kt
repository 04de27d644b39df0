/*
 * Cleans, compares and checks calendar event input. buildEventData turns a CalendarEventSpec into
 * EventData, and validateEvent returns user-facing error messages for the same spec. Both pass
 * attendees through parseAttendees and normalizeEmail, so an address one of them accepts the other
 * accepts too. isSameEvent matches a local event against a calendar event by start time and a
 * loosened title.
 */
package app.calendar

import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.math.abs

internal object EventUtils {
    /**
     * 900,000 ms: isSameEvent lets timed starts differ by up to this much, inclusive.
     */
    private const val QUARTER_HOUR_MS = 15L * 60L * 1000L

    /**
     * Reminder presets in minutes; 1440 is one day.
     */
    val reminderOptions = listOf(10, 30, 60, 1440)
    /**
     * Anchored, so the whole string must be one address with a 2 to 24 letter top-level part.
     */
    val emailPattern =
        Regex("^[A-Za-z0-9._%+'-]{1,64}@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,24}$")
    /**
     * The same address shape without anchors, for finding addresses inside longer text.
     */
    val emailFindPattern =
        Regex("[A-Za-z0-9._%+'-]{1,64}@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,24}")

    fun parseAttendees(organizer: String, items: List<String>): Pair<List<String>, List<String>> {
        val attendees = LinkedHashSet<String>()
        val invalid = ArrayList<String>()
        val self = organizer.trim().lowercase()
        for (item in items) {
            val email = normalizeEmail(item)
            if (email != null) {
                // The organizer is never listed as an attendee of their own event
                if (email == self) continue
                // Caps attendees at 20 distinct addresses; a 21st new address counts as invalid,
                // but a repeat of one already kept is still accepted.
                if (attendees.size < 20 || email in attendees) {
                    attendees.add(email)
                    continue
                }
            }
            invalid.add(item)
        }
        return Pair(invalid, attendees.toList())
    }

    /**
     * The all-day flags must agree. All-day starts must be exactly equal, and timed starts may
     * differ by 15 minutes. Titles then match if they are equal, or if the shorter has at least 8
     * characters and sits inside the longer, as "teamsync" sits in "weeklyteamsync".
     */
    fun isSameEvent(local: EventData, remote: CalendarEvent): Boolean {
        val sameStart = if (remote.allDay == local.allDay) {
            if (local.allDay) remote.start == local.startMillis
            else abs(remote.start - local.startMillis) <= QUARTER_HOUR_MS
        } else false
        if (!sameStart) return false
        val a = normalizeForCompare(local.title)
        val b = normalizeForCompare(remote.title)
        // A title with no letters or digits never matches anything.
        if (a.isEmpty() || b.isEmpty()) return false
        if (a == b) return true
        val (short, long) = if (a.length <= b.length) a to b else b to a
        return short.length >= 8 && long.contains(short)
    }

    fun normalizeForCompare(s: String): String =
        buildString {
            for (c in s.lowercase()) if (c.isLetterOrDigit()) append(c)
        }

    fun normalizeEmail(value: String): String? {
        val s = value.trim().trim('<', '>', ',', ';', '.')
        if (s.length <= 254 && emailPattern.matches(s)) return s.lowercase()
        return null
    }

    /** [validateEvent] under the name the event editor calls. */
    fun validate(spec: CalendarEventSpec): List<String> = validateEvent(spec)

    /** [spec]'s edited fields as the calendar writes them, built as [buildEventData] builds them. */
    fun toWrite(spec: CalendarEventSpec, zone: ZoneId): EventWrite =
        buildEventData(spec, zone).let { EventWrite(it.title, it.startMillis, it.endMillis, it.allDay) }

    fun buildEventData(x: CalendarEventSpec, zone: ZoneId): EventData {
        val title = x.title.replace(Regex("[\\p{Cntrl}\\s]+"), " ").trim().take(500)
        val startMs: Long
        val endMs: Long
        val tz: String
        // All-day events are pinned to UTC midnight and end at the midnight after their last day,
        // so a one-day event spans exactly 24 hours.
        if (x.allDay) {
            startMs = x.start.toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
            val last = maxOf(x.end.toLocalDate(), x.start.toLocalDate())
            endMs = last.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
            tz = "UTC"
        } else {
            startMs = x.start.atZone(zone).toInstant().toEpochMilli()
            // A timed end that is not after the start is replaced by start plus one hour.
            val end = if (x.end.isAfter(x.start)) x.end else x.start.plusHours(1)
            endMs = end.atZone(zone).toInstant().toEpochMilli()
            tz = zone.id
        }
        // Keeps reminders from 0 to 40320 minutes (four weeks), drops duplicates, and takes at
        // most the five largest.
        val reminders = x.reminders
            .filter { it in 0..40320 }
            .distinct()
            .sortedDescending()
            .take(5)
        // Bad addresses are dropped silently here; validateEvent is where they are reported.
        val (_, attendees) = parseAttendees(x.organizer, x.attendees)
        return EventData(
            calendarId = x.calendarId,
            title = title,
            startMillis = startMs,
            endMillis = endMs,
            timeZone = tz,
            allDay = x.allDay,
            location = x.location.trim().take(500),
            description = x.description.take(8000),
            reminders = reminders,
            attendees = attendees,
            organizer = x.organizer
        )
    }

    /**
     * Collects every problem instead of stopping at the first one; an empty list means the spec
     * passes.
     */
    fun validateEvent(s: CalendarEventSpec): List<String> {
        val start = s.start
        val end = s.end
        val errors = mutableListOf<String>()
        if (s.title.isBlank()) errors += "Event needs a title."
        if (s.calendarId <= 0) errors += "No calendar chosen."
        // All-day events compare only dates, so the end may fall on the start day.
        if (s.allDay) {
            if (end.toLocalDate().isBefore(start.toLocalDate())) {
                errors += "End must be on or after the start day."
            }
        } else if (!end.isAfter(start)) {
            errors += "End must be after start."
        }
        if (s.reminders.any { it !in 0..40320 }) {
            errors += "Reminder must be between 0 minutes and 4 weeks."
        }
        val (invalid, _) = parseAttendees(s.organizer, s.attendees)
        if (invalid.isNotEmpty()) {
            errors += "Check these attendee addresses: ${invalid.joinToString(", ")}"
        }
        return errors
    }

    /** [validateEvent] for an edited event (OdooTask kind 4). */
    fun validate(event: CalendarEvent): List<String> = validateEvent(event.toSpec())
}

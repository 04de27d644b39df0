package app.activity

import app.calendar.CalendarEvent
import java.time.ZoneId

/**
 * An event's title ([context]), date ([cache]), start time ([lock]) and end time ([store]) as the
 * event editor (EventEditorAction) fills its fields; the times are "" for an all-day event.
 */
class EventDisplayParts(val context: String, val cache: String, val lock: String, val store: String)

fun eventDisplayParts(event: CalendarEvent, zone: ZoneId): EventDisplayParts {
    val parts = event.displayParts(zone)
    return EventDisplayParts(parts.first as String, parts.second as String, parts.third as String, parts.fourth as String)
}

package app.support

import app.calendar.RemoteEvent
import java.time.ZoneId

/** Edits calendar events through [store], keeping the app's copies in [cache]. */
class CalendarEditor(val store: EventStore, val cache: EventCache, private val zoneId: ZoneId) {

    fun zone(): ZoneId = zoneId

    companion object {
        /** The calendar's event differs from the app's copy, so someone else changed it. */
        fun hasConflict(local: CalendarEvent, current: RemoteEvent): Boolean =
            local.title != current.title || local.start != current.start || local.end != current.end || local.allDay != current.allDay
    }
}

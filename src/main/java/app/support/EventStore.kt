package app.support

import app.calendar.EventWrite
import app.calendar.RemoteEvent

/** The phone's calendar as the event editor reads and writes it. */
interface EventStore {
    /** The event [id] as it stands now; null when it is gone. */
    fun read(id: Long): RemoteEvent?

    /** Writes [write] over the event [id]; false when the calendar refused it. */
    fun update(id: Long, write: EventWrite): Boolean
}

package app.support

/** The app's copies of calendar events, by event id. */
class EventCache {
    private val events = HashMap<Long, CalendarEvent>()

    fun get(id: Long): CalendarEvent? = events[id]

    fun put(event: CalendarEvent) {
        events[event.id] = event
    }
}

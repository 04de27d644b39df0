package app.calls

import app.activity3.ConnectionState
import app.calendar.CalendarAccessChecker
import app.calendar.CalendarAccessStatus
import app.calendar.CalendarResolver
import kotlinx.coroutines.CoroutineScope

/** The phone calendar's verdict for new meetings (the kept calendar, as the calendar check reads it); null when it cannot be read. */
internal class CalendarInfoTask(private val view: ConversationView, private val connection: ConnectionState) :
    suspend (CoroutineScope) -> CalendarAccessStatus? {
    override suspend fun invoke(scope: CoroutineScope): CalendarAccessStatus? = runCatching {
        val calendarId = connection.settings.prefs.getLong("calendarId", -1L)
        CalendarResolver.evaluate(CalendarAccessChecker.loadState(view.context, true, calendarId))
    }.getOrNull()
}

package app.ui

import app.ui.OdooGoogleSync as GoogleCalendarStatus
import app.calendar.CalendarAccessChecker
import app.calendar.CalendarResolver
import app.util.AiSettings
import kotlinx.coroutines.CoroutineScope

class SuspendingLoader(val loader: DetailPage, val mode: Int) : suspend (CoroutineScope) -> Result<Any?> {
    /**
     * Both branches wrap their work in runCatching, so errors come back as a failed Result instead
     * of being thrown.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<Any?> = when (mode) {
        0 -> runCatching {
            val context = loader.context
            // getLong yields -1 when no calendarId has been stored.
            val state = CalendarAccessChecker.loadState(context, true, AiSettings.sp.getLong("calendarId", -1L))
            val access = CalendarResolver.evaluate(state)
            // Mode 0 returns both the raw state and its evaluation.
            Pair(state, access)
        }
        else -> runCatching {
            GoogleCalendarStatus.check(loader.tasksSession().account())
        }
    }
}

/** The Odoo session a detail page's checks run against (the host's client). */
internal fun DetailPage.tasksSession(): Navigator = host

/** The signed-in Odoo account of [this] host: its client. */
internal fun Navigator.account(): app.capture.model.OdooClient = client

/** Whether Odoo's own Google Calendar sync runs for the signed-in user (CalendarCheckScreen's second read). */
internal object OdooGoogleSync {
    suspend fun check(client: app.capture.model.OdooClient) =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { readOdooGoogleSync(client) }
}

package app.ui

import app.activity3.RecordReference
import kotlinx.coroutines.CoroutineScope

/** Whether Odoo's own Google Calendar sync runs for the signed-in user ([readOdooGoogleSync]); null when Odoo cannot tell. */
internal class CalendarStatusTask(private val host: ScreenHost) : suspend (CoroutineScope) -> RecordReference? {
    override suspend fun invoke(scope: CoroutineScope): RecordReference? =
        runCatching { readOdooGoogleSync(host.client) }.getOrNull()
}

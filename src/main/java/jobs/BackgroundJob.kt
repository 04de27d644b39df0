package jobs

import app.calendar.CalendarMessageException
import app.calendar.EntryStatus
import app.calendar.LocallyChanged
import app.calendar.PhoneEventRecord
import app.calendar.Removed
import app.calendar.Unchanged
import app.ui.MeetingPanel
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background work of the plan's panels. Kind 25: removes one of this app's events from the phone
 * calendar ([status]; kept when it was edited in the Calendar app) and the meeting's link to it
 * ([record]; the Odoo meeting stays), then tells the user and reloads the list. [completion] is
 * the compiled form's continuation slot; callers pass null.
 */
internal class BackgroundJob(
    private val record: PhoneEventRecord,
    private val panel: MeetingPanel,
    private val status: EntryStatus,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            25 -> {
                val env = panel.env
                val message = withContext(Dispatchers.IO) {
                    runCatching {
                        when (val outcome = env.odooModel.preferences.deleteEvent(status.entry.eventId, false)) {
                            Removed, Unchanged -> {
                                env.odooModel.database.removeEvent(record)
                                "Removed from the phone calendar. The Odoo meeting is unchanged."
                            }
                            LocallyChanged -> "You changed that event in the Calendar app, so it was kept."
                            is CalendarMessageException -> outcome.message
                        }
                    }.getOrElse { it.message ?: "Calendar error." }
                }
                env.host.showMessage(message)
                // Cleared so the next render reads the phone calendar again.
                panel.phoneEvents = null
                env.onDataChanged?.run()
            }
        }
    }
}

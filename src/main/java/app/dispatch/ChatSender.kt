package app.dispatch

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract
import app.activities.ActivityRecord
import app.activity3.ActivityRepository
import app.calendar.CalendarInfo
import app.capture.model.OdooErrors
import app.rules.CaptureActions
import app.ui.GoogleTasksPanel
import app.ui.MyDayPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A coroutine body by [kind] on [first] and [second]: 3 turns the calendar [second] on (visible and
 * synced) for the form's actions [first]; 4 reloads the Google task status of the panel [first];
 * 7 marks the My-day activity [second] done in Odoo and reloads the page [first].
 */
class ChatSender(
    private val first: Any?,
    private val second: Any?,
    private val continuation: Any?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            3 -> {
                val actions = first as CaptureActions
                val calendar = second as CalendarInfo
                val values = ContentValues()
                values.put(CalendarContract.Calendars.VISIBLE, 1)
                values.put(CalendarContract.Calendars.SYNC_EVENTS, 1)
                withContext(Dispatchers.IO) {
                    (actions.context as Context).contentResolver.update(
                        ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, calendar.id), values, null, null)
                }
            }
            4 -> (first as GoogleTasksPanel).loadStatus()
            7 -> {
                val page = first as MyDayPage
                val record = second as ActivityRecord
                val host = page.host
                val result = withContext(Dispatchers.IO) { runCatching { ActivityRepository(host.getClient()).actionFeedback(record.id) } }
                val failure = result.exceptionOrNull()
                if (failure != null) {
                    host.showMessage(OdooErrors.describeText(failure))
                } else {
                    host.showMessage("Marked done.")
                    page.load(true)
                }
            }
            else -> throw IllegalArgumentException("kind $kind")
        }
    }
}

package app.accounts

import android.content.Context
import app.calendar.CalendarAccessChecker
import app.ui.TaskPanel
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * The calendar tab's coroutine bodies, chosen by [kind] (the compiled launch form: [completion] is
 * null). 23 makes calendar [calendarId] visible on the phone, then checks the calendars again.
 */
internal class TaskLambda(
    private val panel: TaskPanel,
    private val calendarId: Long,
    private val context: Context,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            23 -> {
                val calendar = panel.calendars.firstOrNull { it.id == calendarId } ?: return
                CalendarAccessChecker.showCalendar(context, calendar)
                panel.checkCalendar(context)
            }
        }
    }
}

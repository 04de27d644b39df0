package app.calls

import android.view.ContextThemeWrapper
import app.calendar.CalendarAccessChecker
import app.calendar.CalendarEntryState
import app.rules.CaptureActions
import app.util.AiSettings
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * The capture form's calendar read before an event is added (CaptureActions.addToCalendar, kind 6):
 * the phone calendar's state for the chosen calendar ("calendarId", as the calendar check reads
 * it): a [app.calendar.CalendarFailure] names the calendar to write to, a
 * [app.calendar.CalendarActivation] the verdict the user must act on; null when the calendar could
 * not be read. [completion] is the compiled form's continuation slot; callers pass null.
 */
class CalendarReadTask(
    private val actions: CaptureActions,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    @Suppress("UNUSED_PARAMETER") kind: Int,
) : suspend (CoroutineScope) -> CalendarEntryState? {

    override suspend fun invoke(scope: CoroutineScope): CalendarEntryState? = runCatching {
        CalendarAccessChecker.resolveStatus(actions.context as ContextThemeWrapper, AiSettings.sp.getLong("calendarId", -1L))
    }.getOrNull()
}

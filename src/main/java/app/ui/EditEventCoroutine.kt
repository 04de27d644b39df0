package app.ui

import app.capture.model.OdooErrors
import app.calendar.CalendarMessageException
import app.calendar.LocallyChanged
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs [action] with [flag] off the main thread for the calendar options' last event
 * (EventEditorAction 0, kind 0: the phone calendar delete, [flag] forcing it over edits made in the
 * Calendar app). When the event is gone the last-event row goes; an event kept or a failure shows
 * in the status text. [continuation] is kept as the call site passes it.
 */
internal class EditEventCoroutine(
    private val host: CalendarOptionsView,
    private val action: (Any?) -> Any?,
    private val flag: Boolean,
    private val continuation: Any?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = withContext(Dispatchers.IO) { runCatching { action(flag) } }
        val error = result.exceptionOrNull()
        if (error != null) {
            host.statusText.text = OdooErrors.describeText(error)
            return
        }
        when (val outcome = result.getOrNull()) {
            LocallyChanged -> { host.statusText.text = "You changed that event in the Calendar app, so it was kept."; return }
            is CalendarMessageException -> { host.statusText.text = outcome.message; return }
        }
        val container = host.container
        for (i in container.childCount - 1 downTo 0) {
            if (container.getChildAt(i).tag == "last-calendar-event") container.removeViewAt(i)
        }
    }
}

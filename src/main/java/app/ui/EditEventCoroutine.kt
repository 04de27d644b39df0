package app.ui

import app.capture.model.OdooErrors
import app.capture.model.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs [action] with the current Odoo client off the main thread for the calendar options' last
 * event (EventEditorAction 0, kind 0). On success the last-event row goes; a failure shows in the
 * status text. [flag] and [continuation] are kept as the call site passes them.
 */
internal class EditEventCoroutine(
    private val host: CalendarOptionsView,
    private val action: (Any?) -> Any?,
    private val flag: Boolean,
    private val continuation: Any?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = withContext(Dispatchers.IO) { runCatching { action(SessionManager.client()) } }
        val error = result.exceptionOrNull()
        if (error != null) {
            host.statusText.text = OdooErrors.describeText(error)
            return
        }
        val container = host.container
        for (i in container.childCount - 1 downTo 0) {
            if (container.getChildAt(i).tag == "last-calendar-event") container.removeViewAt(i)
        }
    }
}

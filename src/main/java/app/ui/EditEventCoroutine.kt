package app.ui

import app.capture.model.OdooErrors
import app.calendar.CalendarMessageException
import app.calendar.LocallyChanged
import app.odoo.sync.ContextManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Kind 0 runs [action] with [flag] off the main thread for the calendar options' last event
 * (EventEditorAction 0, kind 0: the phone calendar delete, [flag] forcing it over edits made in the
 * Calendar app). When the event is gone the last-event row goes; an event kept or a failure shows
 * in the status text. Kind 1 loads a [ChatterPanel]'s chatter (PanelFactory 0): [action] is the
 * [ContextManager] whose Odoo session is checked first, off the main thread; the record is followed
 * again unless [flag] skips that step, then the followers are read and shown. [continuation] is kept
 * as the call site passes it.
 */
internal class EditEventCoroutine(
    private val host: Any,
    private val action: Any?,
    private val flag: Boolean,
    private val continuation: Any?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            1 -> {
                val panel = host as ChatterPanel
                val manager = action as ContextManager
                withContext(Dispatchers.IO) { manager.ensureSession() }
                if (!flag) panel.acts.subscribe(panel.model, panel.recordId)
                panel.loadFollowers()
            }
            else -> {
                val host = host as CalendarOptionsView
                @Suppress("UNCHECKED_CAST")
                val action = action as (Any?) -> Any?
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
    }
}

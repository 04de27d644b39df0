package app.calls

import calendar.CalendarEvent
import calendar.CalendarTarget
import panels.CalendarPanel
import jobs.BackgroundJob
import kotlinx.coroutines.launch

/**
 * Kind 24 of [ActionRunnable3] (MeetingPanel's phone calendar list: 'Remove from phone calendar'),
 * moved here unchanged so ActionRunnable3's other callers do not wait for the names it reads.
 */
class PhoneCalendarAction(
    @JvmField val host: Any?,
    @JvmField val argument: Any?,
    @JvmField val model: Any?,
    @JvmField val kind: Int
) : Function0<Any?> {

    override fun invoke(): Any? {
        return when (kind) {
            24 -> {
                val panel = host as CalendarPanel
                val event = argument as CalendarEvent
                val target = model as CalendarTarget
                // The phone copy is removed in the background through BackgroundJob kind 25.
                panel.screen.host.scope().launch(block = BackgroundJob(event, panel, target, null, 25))
                Unit
            }
            else -> Unit
        }
    }
}

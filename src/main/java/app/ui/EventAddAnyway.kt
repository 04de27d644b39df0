package app.ui

import app.calendar.CalendarEventSpec
import kotlinx.coroutines.CoroutineScope

/**
 * Calendar options' "Add anyway" (ViewClearAction 1): submits [title] and [spec] again with a
 * similar event allowed; submit shows its own outcome.
 */
internal class EventAddAnyway(
    private val view: CalendarOptionsView,
    private val title: String,
    private val spec: CalendarEventSpec,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        view.submit(title, spec, true)
    }
}

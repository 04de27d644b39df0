package app.ui

import app.activity.ActivityCounter as App1
import app.activity3.CalendarEvent
import app.calendar.DeleteResult
import app.ui.LambdaDispatcher as ActivityLeaveGuard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs one of two background jobs for [event] and applies the outcome to
 * [owner]. Mode 0 reports a [DeleteResult]; any other mode stores the
 * returned text next to the event id and asks the screen to refresh.
 */
internal class SyncRecordsTask(
    private val owner: MeetingPanel,
    private val event: CalendarEvent,
    private val mode: Int,
) : suspend (CoroutineScope) -> Unit {
    /** The decompiled callers' form (CalendarEventAction), with the unused continuation slot. */
    constructor(owner: MeetingPanel, event: CalendarEvent, completion: Any?, mode: Int) : this(owner, event, mode)


    override suspend fun invoke(scope: CoroutineScope) {
        when (mode) {
            0 -> removeAndReload()
            else -> run()
        }
    }

    private suspend fun run() {
        // Mode 1 of the IO job returns plain text. The cast throws if anything else comes back.
        val outcome = withContext(Dispatchers.IO, CalendarRemoveCoroutine(owner, event, null, 1) as suspend CoroutineScope.() -> Any?) as String
        this.owner.highlight = Pair(event.id, outcome)
        val fragment = this.owner
        // phoneEvents is cleared before onDataChanged runs, so the refresh never sees the old
        // list.
        fragment.phoneEvents = null
        fragment.env.onDataChanged?.run()
    }

    private suspend fun removeAndReload() {
        // Mode 0 returns a Result wrapping a DeleteResult; a failure carries the exception
        // instead.
        val result = withContext(Dispatchers.IO, CalendarRemoveCoroutine(owner, event, null, 0) as suspend CoroutineScope.() -> Any?) as Result<*>
        if (result.isSuccess) {
            val outcome = result.getOrNull() as DeleteResult
            if (outcome.succeeded) {
                // Only a delete that reports success registers the guard, bumps the change count
                // and resets both ids to 0. The toast shows either way.
                owner.env.register(ActivityLeaveGuard(10, event))
                App1.changeCount++
                val fragment = owner
                fragment.expandedMeetingId = 0
                fragment.deletingMeetingId = 0
            }
            owner.env.feedback.showToast(outcome.message)
            return
        }
        val error = result.exceptionOrNull()
        if (error == null) return
        owner.env.feedback.showToast(OdooSession.messageOf(error))
    }
}

/*
 * Runs one of two IO tasks for CalendarCheckScreen and then resets and refreshes the screen. Kind
 * 0 turns the calendar on and shows a success or warning message. Any other kind runs the check
 * task, clears the test-running flag and shows the task's own message.
 */
package app.ui

import app.calendar.CalendarInfo2
import app.calls.SuspendAction
import app.ui.CalendarTurnOn as SyncTask
import app.ui3.Tone
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coroutine bodies run for [CalendarCheckScreen].
 * kind 0 runs the task that turns the calendar on and reports how it went;
 * any other kind runs the check task and shows its result.
 */
internal class SyncStateCoroutine(private val state: CalendarCheckScreen, private val account: CalendarInfo2, private val kind: Int) : suspend (CoroutineScope) -> Unit {

    /** The compiled launch form (ActionDispatcher 28): the continuation slot is null. */
    constructor(state: CalendarCheckScreen, account: CalendarInfo2, completion: Continuation<*>?, kind: Int) : this(state, account, kind)

    /** Launched as a coroutine body: runs [run]. */
    override suspend fun invoke(scope: CoroutineScope) = run()

    suspend fun run() {
        when (kind) {
            0 -> {
                val outcome = withContext(Dispatchers.IO, SyncTask(state, account, null, 2))
                // Any outcome above zero counts as success; zero or a negative value shows the
                // warning with manual steps.
                val tone = if (outcome > 0) Tone.Success else Tone.Warning
                val detail = if (outcome > 0) {
                    "\"${account.accountName}\" is turned on. Android now syncs it with Google; give it a minute."
                } else {
                    "The phone did not let this app turn \"${account.accountName}\" on. Open the Calendar app > menu > tick it, and check Settings > Accounts > Google > Account sync > Calendar."
                }
                state.message = Pair(tone, detail)
                // Both branches clear the model and the permission status before calling refresh.
                state.model = null
                state.permissionStatus = null
                state.refresh()
            }
            else -> {
                val outcome = withContext(Dispatchers.IO, SuspendAction(state, account, null, 3) as suspend kotlinx.coroutines.CoroutineScope.() -> Pair<Tone, String>)
                // Only this branch clears the test-running flag.
                state.testRunning = false
                state.message = outcome
                state.model = null
                state.permissionStatus = null
                state.refresh()
            }
        }
    }
}

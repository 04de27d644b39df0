package app.ui3

import android.view.View

/**
 * A record row waiting on an action: its view, whether the action is still running and the keys
 * of the batches already handled. TaskRunner kinds 0 and 1 end the wait; DispatchRunnable kind 0
 * scrolls the view into sight.
 */
class RecordKind(val view: View) {
    @JvmField var pending = false
    val cache: MutableSet<String> = HashSet()

    /** The row can be used again once the action is over. */
    fun reset() {
        view.isEnabled = true
    }
}

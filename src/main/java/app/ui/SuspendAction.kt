/*
 * Sends a plan through CalendarSyncTask on the IO dispatcher, then, unless the editor is loading,
 * applies the result or requeues the plan's entries, and applies defaults.
 */
package app.ui

import app.activity3.ActivityDraft
import app.activity3.OdooClientWrapper
import app.domain2.RecordSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun activeHandler(
    this_: ActivityEditor,
    sess: OdooClientWrapper,
    d: RecordSync,
    plan: Pair<List<String>, org.json.JSONObject>,
    stateMachine: ActivityDraft,
    handler: FormWidget
) {
    val r = withContext(Dispatchers.IO, CalendarSyncTask(sess, d, plan, null, 0))
    // While loading, the outcome is dropped, with no requeue and no defaults.
    if (!this_.loading) {
        r.onSuccess { v -> d.applyResult(plan, v) }
        if (r.exceptionOrNull() != null) {
            // Put the plan's entries back in front of whatever was queued meanwhile
            val u = d.items
            // Example: items [c] with plan entries [a, b] become [a, b, c].
            val replay = u.toList()
            u.clear()
            u.addAll(plan.entries)
            u.addAll(replay)
            d.dirty = false
        }
        ActivityEditor.applyDefaults(d, stateMachine, handler)
    }
}

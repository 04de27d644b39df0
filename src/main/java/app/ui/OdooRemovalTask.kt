package app.ui

import app.activity.FollowUpActions
import app.activity3.PlanStatusEntry
import app.capture.model.OdooErrors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Takes back the follow-up [entry] scheduled on record [resId] of [model] (the My Day undo), off the
 * main thread; the outcome shows as the page title.
 */
class OdooRemovalTask(
    val navigator: Navigator,
    val entry: PlanStatusEntry,
    val model: String,
    val resId: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = withContext(Dispatchers.IO) {
            runCatching { FollowUpActions.undoFollowUp(navigator.client, entry, model, resId) }
        }
        navigator.setTitle(result.exceptionOrNull()?.let { OdooErrors.describeText(it) } ?: "Follow-up removed")
    }
}

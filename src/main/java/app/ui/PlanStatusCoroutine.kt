/*
 * Runs the suspendable refresh steps of GoogleTasksPanel and shows their outcome in its views.
 * loadStatus syncs task lists, rebuilds the panel and shows any error text. loadResult runs one of
 * three host operations by number and then either shows its result or clears the status area.
 */
package app.ui

import android.view.View
import app.tasks2.SaveResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PlanStatusCoroutine(private val host: GoogleTasksPanel) {

    suspend fun loadStatus() {
        val feedbackText = host.feedbackText
        val pair = host.syncTaskLists() as Pair<*, String?>
        val error = pair.second
        host.rebuildPanel()
        feedbackText.text = if (!error.isNullOrEmpty()) "Problem: $error" else ""
        feedbackText.visibility = if (!error.isNullOrEmpty()) View.VISIBLE else View.GONE
    }

    suspend fun loadResult(taskId: Int) {
        // Any taskId other than 1 or 2 undoes the last task.
        val result = (when (taskId) { 1 -> host.loadState(); 2 -> host.refreshState(); else -> host.undoLastTask() }) as SaveResult?
        if (result != null) {
            host.showResult(result)
        } else {
            host.statusContainer.removeAllViews()
        }
    }
}

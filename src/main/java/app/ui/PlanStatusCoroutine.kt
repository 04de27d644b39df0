package app.ui

import android.view.View
import app.tasks2.SaveResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PlanStatusCoroutine(private val host: GoogleTasksPanel) {

    suspend fun loadStatus() {
        val feedbackText = host.feedbackText
        val pair = withContext(Dispatchers.IO, TaskSyncContinuation(host, null, 0)) as Pair<*, String?>
        val error = pair.second
        host.rebuildPanel()
        // A null or empty error hides the text; the panel is rebuilt either way.
        feedbackText.text = if (!error.isNullOrEmpty()) "Problem: $error" else ""
        feedbackText.visibility = if (!error.isNullOrEmpty()) View.VISIBLE else View.GONE
    }

    suspend fun loadResult(taskId: Int) {
        val result = withContext(Dispatchers.IO, TaskSyncContinuation(host, null, taskId)) as SaveResult?
        if (result != null) {
            host.showResult(result)
        } else {
            host.statusContainer.removeAllViews()
        }
    }
}

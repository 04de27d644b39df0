package app.ui

import android.view.View
import app.tasks2.SaveResult

internal class PlanStatusCoroutine(private val host: GoogleTasksPanel) {

    suspend fun loadStatus() {
        val feedbackText = host.feedbackText
        val pair = u5.w_2.w(u5.e0_2.b, TaskSyncContinuation(host, null, 0)) as Pair<*, String?>
        val error = pair.second
        host.rebuildPanel()
        // A null or empty error hides the text; the panel is rebuilt either way.
        feedbackText.text = if (!error.isNullOrEmpty()) "Problem: $error" else ""
        feedbackText.visibility = if (!error.isNullOrEmpty()) View.VISIBLE else View.GONE
    }

    suspend fun loadResult(taskId: Int) {
        val result = u5.w_2.w(u5.e0_2.b, TaskSyncContinuation(host, null, taskId)) as SaveResult?
        if (result != null) {
            host.showResult(result)
        } else {
            host.statusContainer.removeAllViews()
        }
    }
}

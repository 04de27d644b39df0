package app.ui

import app.calls.CaptureController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import task.TaskFeedback

/**
 * The "Undo" after a task save (TaskSaveCoroutine, kind 3): deletes the task just created in Odoo
 * and reports the outcome under the form's results.
 */
class TaskUndo(
    private val page: Navigator?,
    private val saved: TaskFeedback,
    private val controller: CaptureController,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        val host = page ?: return
        host.scope().launch {
            val outcome = withContext(Dispatchers.IO) {
                runCatching { host.client.call("project.task", "unlink", JSONArray().put(JSONArray().put(saved.taskId)), write = true) }
            }
            outcome.exceptionOrNull()?.let {
                controller.container.addView(controller.buildResultRow(CaptureController.getErrorMessage(it), false))
            } ?: controller.container.addView(controller.buildResultRow("Task #${saved.taskId} removed from Odoo.", true))
        }
    }
}

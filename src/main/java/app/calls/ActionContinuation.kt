package app.calls

import app.activity3.PlanTask
import app.activity3.TaskJsonParser
import app.ui.OdooSession
import app.ui.TaskListPanel
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * A job launched on the plan's scope, chosen by [kind]: 14 loads the subtasks of [task] into the
 * tasks tab [panel] (its [TaskListPanel.f]) and redraws it. [completion] is the compiled form's
 * continuation, null where the job is launched.
 */
class ActionContinuation(
    private val panel: TaskListPanel,
    private val task: PlanTask,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            14 -> {
                val session = panel.env
                val client = session.host.client
                val result = withContext(Dispatchers.IO) {
                    runCatching {
                        // Only the fields this server has are read, as for the tab's own tasks.
                        val known = client.fieldsGet("project.task")
                        val fields = (PlanTask.TASK_FIELD_NAMES + listOf("allocated_hours", "planned_hours", "subtask_count"))
                            .filter(known::has)
                        val domain = JSONArray().put(JSONArray().put("parent_id").put("=").put(task.id))
                        val rows = client.searchRead("project.task", domain, fields, 0, "id asc")
                        (0 until rows.length()).map { TaskJsonParser.parseTask(rows.getJSONObject(it), emptyMap<Int, String>(), emptyMap<Int, String>()) }
                    }
                }
                result.fold(
                    // A task collapsed or swapped meanwhile keeps the list it has now.
                    { children -> if (panel.b == task.id) panel.f = children },
                    { session.showToast(OdooSession.messageOf(it)) },
                )
                session.poller?.run()
            }
            else -> throw IllegalArgumentException("kind $kind")
        }
    }
}

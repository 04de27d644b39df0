/*
 * Applies one change to a task through an ActivityRepository. Kind 0 marks the task done; any
 * other kind flips its priority with a project.task write.
 */
package app.ui

import app.activity3.ActivityRepository
import app.activity3.PlanTask
import outbox.DraftUtils

internal class TaskPriorityUpdater(
    private val kind: Int,
    private val task: PlanTask
) : ((ActivityRepository) -> Unit) {
    /** The task first, as the tasks tab's callers pass it. */
    constructor(task: PlanTask, kind: Int) : this(kind, task)

    override fun invoke(it: ActivityRepository) {
        when (kind) {
            0 -> it.markTaskDone(task.id)
            else -> {
                // Only "1" counts as set: "1" is written back as "0", and any other value, such as
                // "0" or empty, becomes "1".
                val b = task.priority == "1"
                val ids = DraftUtils.jsonArray(task.id)
                it.client.execute("project.task", "write", DraftUtils.jsonArray(ids, DraftUtils.jsonObject(Pair("priority", if (b) "0" else "1"))))
            }
        }
    }
}

package app.ui

import app.tasks2.GTask
import app.tasks2.TasksException

internal class CalendarTaskAction internal constructor(private val panel: TaskPanel, private val task: GTask, private val done: Boolean, private val action: Int) : () -> Any? {
	override fun invoke(): Any? = when (action) {
        0 -> {
            // Action 0 only hands action 1 to the panel; the API call happens when that runs.
            panel.submit(CalendarTaskAction(panel, task, done, 1))
            Unit
        }
        else -> {
            val client = panel.tasksClient()
            try {
                // Sets the opposite of the current done state. Only TasksException is turned
                // into a failure message; other errors propagate.
                client.api.setTaskDone(client.taskListId, task, !done)
                client.success()
            } catch (e: TasksException) {
                client.failure(client.describe(e))
            }
        }
    }
}

package app.ui

import app.tasks2.GoogleTasksClient
import app.tasks2.GoogleTasksHelper
import app.tasks2.TasksException
import kotlinx.coroutines.launch

/**
 * One Google Tasks call of [panel] (TaskPanel.tasksClient), made off the main thread: [api] on the
 * shown list [taskListId]; [success] reloads the list, [failure] shows the message, both on the
 * panel's scope.
 */
internal class TasksCall(private val panel: TaskPanel) {
    val api: GoogleTasksClient = GoogleTasksHelper.createClient(panel.env.host.context)
    val taskListId: String = panel.account?.listId ?: panel.taskService().listId

    fun success(): Any? = panel.env.host.scope.launch {
        panel.account = null
        panel.env.poller?.run()
    }

    fun failure(message: String): Any? = panel.env.host.scope.launch { panel.tasksMessage = message; panel.env.poller?.run() }

    fun describe(e: TasksException): String = e.message ?: GoogleTasksHelper.describeStatus(e.errorCode)
}

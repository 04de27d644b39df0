package app.ui

import app.tasks2.ErrorCode
import app.tasks2.GTask
import app.tasks2.GoogleErrorKind
import app.tasks2.GoogleTaskBody
import app.tasks2.GoogleTasksClient
import app.tasks2.GoogleTasksHelper
import app.tasks2.SignInError
import app.tasks2.TasksException
import google.TaskResult
import kotlinx.coroutines.launch
import panels.Feedback
import java.time.LocalDate

/**
 * Adds a task to the Google Tasks list [panel] shows (ActionRunnable2 20): the due date read from
 * the text, the API call, and the outcome the tab shows ([TaskPanel.tasksMessage]).
 */
internal class TaskCreator(private val panel: TaskPanel) {
    val api: GoogleTasksClient = GoogleTasksHelper.createClient(panel.env.host.context)

    /** The shown list, else the chosen one. */
    val listId: String = panel.account?.listId ?: panel.taskService().listId

    fun parseDate(text: String): LocalDate? = panel.taskService().parseDueDate(text)

    /** The task was added: the tab says so and reads the list again. */
    fun success(): TaskResult {
        panel.tasksMessage = "Task added."
        panel.account = null
        redraw()
        return TaskResult(true, null)
    }

    fun failure(feedback: Feedback): TaskResult {
        panel.tasksMessage = feedback.message
        redraw()
        return TaskResult(false, feedback)
    }

    /** What [e] needs from the user, on the set-up step its code points to. */
    fun describe(e: TasksException): Feedback {
        val kind = when (e.kind) {
            ErrorCode.NOT_CONNECTED, ErrorCode.SIGN_IN_REQUIRED, ErrorCode.AUTH_REQUIRED -> GoogleErrorKind.NOT_CONNECTED
            ErrorCode.NOT_SET_UP, ErrorCode.API_DISABLED, ErrorCode.API_OFF, ErrorCode.REFUSED, ErrorCode.FORBIDDEN -> GoogleErrorKind.NOT_SET_UP
            ErrorCode.NETWORK, ErrorCode.OFFLINE, ErrorCode.TIMEOUT -> GoogleErrorKind.OFFLINE
            else -> GoogleErrorKind.OTHER
        }
        val message = e.message ?: "Google Tasks failed."
        return Feedback(kind, SignInError(e.kind, message, "", "", "").kind.step, message)
    }

    /** The tab is drawn again on the main thread (the task is added off it). */
    private fun redraw() {
        panel.env.host.scope.launch { panel.env.poller?.run() }
    }
}

/** Adds a task titled [title], due on [due] when given, to list [listId]. */
internal fun GoogleTasksClient.insertTask(listId: String, title: String, due: LocalDate?): GTask =
    createTask(listId, GoogleTaskBody(title, null, due?.let { it.toString() + "T00:00:00.000Z" }))

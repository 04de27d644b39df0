/*
 * Holds the editable fields of a Google Tasks draft, seeded from saved preferences, and turns them
 * into a GoogleTaskDraft for validation. It can also fetch the save result of a stored job.
 * validate and toRecord both rely on parseDate, and loadRecord needs jobId to be set first.
 */
package app.assist.state

import app.tasks2.GoogleTaskDraft
import app.tasks2.GoogleTasksHelper
import app.tasks2.JobStore
import app.tasks2.SaveResult
import app.tasks2.TaskSaver
import app.tasks2.TasksGateway
import java.time.LocalDate
import java.time.format.DateTimeParseException

internal class TaskDraftForm(private val container: TasksGateway) {
    var onChanged: () -> Unit = {}
    var alsoDefault: Boolean = container.prefs.prefs.getBoolean("also_default", false)
    var title: String = ""
    var notes: String = ""
    var due: String? = ""
    var listId: String = container.prefs.prefs.getString("list_id", "@default") ?: "@default"
    var jobId: String? = null
    var lastResult: SaveResult? = null
    val selected = HashSet<String>()

    /**
     * Returns null, meaning no error, whenever alsoDefault is off. Otherwise a non-blank due that
     * fails to parse gives the date message before the helper's own checks run.
     */
    fun validate(): String? {
        if (!alsoDefault) return null
        return if (!due.isNullOrBlank() && parseDate() == null) {
            "Use the date format YYYY-MM-DD, or leave it empty."
        } else {
            GoogleTasksHelper.validate(toRecord())
        }
    }

    fun toRecord(): GoogleTaskDraft {
        val description = title
        val place = notes
        val date = parseDate()
        // A blank listId is sent as "@default".
        val list = if (listId.isBlank()) "@default" else listId
        return GoogleTaskDraft(title = description, notes = place, due = date, listId = list)
    }

    /**
     * Null, blank and unparseable text all give null, so callers must check due separately to tell
     * an empty date from an invalid one.
     */
    fun parseDate(): LocalDate? {
        val text = due
        val type = if (text == null) null else try {
            if (text.isBlank()) null else LocalDate.parse(text.trim())
        } catch (e: DateTimeParseException) {
            null
        }
        return type
    }

    /**
     * Needs jobId. It looks up the stored operation under filesDir and passes it to taskSaver,
     * keeping lastResult only when a result comes back, so a miss leaves the previous one in
     * place.
     */
    fun loadRecord(): SaveResult? {
        val id = jobId ?: return null
        val filesDir = container.context.applicationContext.filesDir
        val operation = JobStore(filesDir).findOperation(id)
        val result = if (operation != null) container.taskSaver.value.save(operation) else null
        if (result != null) {
            lastResult = result
            return result
        }
        return null
    }
}

/** The saver of stored Google Tasks operations (ActionDispatcher5 kind 7 builds the same). */
private val TasksGateway.taskSaver: Lazy<TaskSaver>
    get() = lazy { TaskSaver(client, JobStore(context.applicationContext.filesDir, 0)) }

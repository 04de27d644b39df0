/*
 * Holds the editable fields of a Google Tasks draft, seeded from saved preferences, and turns them
 * into a GoogleTaskDraft for validation. It can also fetch the save result of a stored job.
 * validate and toRecord both rely on parseDate, and loadRecord needs jobId to be set first.
 */
package app.assist.state

import app.form.PrefStore
import app.tasks2.GoogleTaskDraft
import app.tasks2.GoogleTasksHelper
import app.tasks2.JobStore
import app.tasks2.PendingOperation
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

    // GoogleTasksPanel's names for the same fields (its settings object is this form).
    val service: TasksGateway get() = container
    var titleTemplate: String by ::title
    var bodyTemplate: String by ::notes
    var dueDays: String? by ::due
    var dueDate: String? by ::due
    val editedKeys: HashSet<String> get() = selected
    /** The clock DateOrOpenAction's "today" and "tomorrow" count from. */
    val params: () -> LocalDate = { LocalDate.now() }

    /** Sends the stored job of the last add again (loadRecord). */
    fun retryLast(): SaveResult? = loadRecord()

    /**
     * Queues this form's task on the chosen list as operation [opId] (a save's plan id: sent again,
     * Google's copy is found by its marker) with the capture's [sourceLabel] and Odoo [url] in its
     * footer, and sends it at once; the job id is kept so retryLast can send it again. Null when the
     * draft does not validate.
     */
    fun addTask(opId: String, sourceLabel: String, url: String?): SaveResult? {
        if (validate() != null) return null
        val operation = PendingOperation(opId, toRecord(), sourceLabel, url, System.currentTimeMillis())
        JobStore(container.context.applicationContext.filesDir, 0).saveOperation(operation)
        jobId = operation.opId
        return loadRecord()
    }

    // TaskSyncContinuation's names: the saver and prefs behind this form, listId, jobId, loadRecord.
    val entry: TasksEntry by lazy { TasksEntry(container.taskSaver, container.prefs) }
    var taskListId: String by ::listId
    var lastTaskId: String? by ::jobId
    fun load(): SaveResult? = loadRecord()
    var enabled: Boolean by ::alsoDefault
}

/** The Google Tasks saver (made on first use) and the stored Google settings of a [TaskDraftForm]. */
internal class TasksEntry(val client: Lazy<TaskSaver>, val store: PrefStore)

/** The saver of stored Google Tasks operations (ActionDispatcher5 kind 7 builds the same). */
private val TasksGateway.taskSaver: Lazy<TaskSaver>
    get() = lazy { TaskSaver(client, JobStore(context.applicationContext.filesDir, 0)) }

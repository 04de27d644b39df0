/*
 * Sends a stored operation to Google Tasks, guarding each operation id with its own lock and
 * persisting the record around every attempt. save locks, then saveNow reloads the stored record
 * and returns early for DONE or CANCELLED records. It rejects invalid drafts. For records left
 * SENDING or UNKNOWN it first searches the list for the op id's marker, so a task that may already
 * exist is not created twice. Before createTask the record is stored as SENDING. Every outcome
 * passes through complete, which sets status and error, stores the record and wraps it in a
 * SaveResult. The handle methods map ErrorCode ordinals to statuses.
 */
package app.tasks2

import app.format.Formats
import java.util.concurrent.ConcurrentHashMap

internal class TaskSaver(private val client: GoogleTasksClient, private val store: JobStore) {
    companion object {

        /**
         * Lives in the companion, so every TaskSaver instance shares it and two savers still
         * serialise on the same opId.
         */
        val locks = ConcurrentHashMap<String, Any>()
        /**
         * With mayHaveSaved set, the text tells the user that Retry checks before adding.
         * Otherwise NETWORK and TIMEOUT errors get an offline note, and every other kind returns
         * the bare message, or "" when it is null.
         */
        private fun errorMessage(error: TasksException, mayHaveSaved: Boolean): String {
            if (mayHaveSaved) {
                return "${error.message} Google may have saved it; Retry checks first and never adds it twice."
            }
            return when (error.kind) {
                ErrorCode.NETWORK, ErrorCode.TIMEOUT -> "${error.message} It will be added when you are online (or tap Retry)."
                else -> error.message.orEmpty()
            }
        }

        private fun buildSuccessMessage(stored: PendingOperation): String {
            val dueDate = stored.draft.due
            // Runs of control characters and whitespace collapse to one space, so "Buy\n\t milk "
            // becomes "Buy milk".
            var text = stored.draft.title.replace("[\\p{Cntrl}\\s]+".toRegex(), " ").trim()
            text = Formats.clip(50, Formats.clip(1024, text))
            // The due part appears only when the draft has a due value, giving e.g. Added to
            // Google Tasks: "Buy milk" (due <due>).
            val due = if (dueDate == null) "" else " (due $dueDate)"
            return "Added to Google Tasks: \"$text\"$due"
        }
    }

    /**
     * Used only to stamp lastAttempt when a send starts.
     */
    private val clock: () -> Long = { System.currentTimeMillis() }

    /**
     * Copies the server's id and link onto the record (the link becomes "" when absent) and
     * finishes it as DONE with the success message.
     */
    private fun onSaved(current: PendingOperation, task: GTask): SaveResult {
        current.taskId = task.id
        current.link = task.webLink.orEmpty()
        return complete(
            current, TaskStatus.DONE, SaveState.DONE, buildSuccessMessage(stored = current)
        )
    }

    /**
     * On DONE the error is cleared. The object stored and returned is a copy whose draft has empty
     * notes, while the caller's record object keeps them. Any other status stores the message as
     * the error and the record itself.
     */
    private fun complete(
        record: PendingOperation, status: TaskStatus, state: SaveState, message: String
    ): SaveResult {
        record.status = status
        record.error = if (status == TaskStatus.DONE) "" else message
        val final =
            if (status == TaskStatus.DONE) record.copy(draft = record.draft.copy(notes = "")) else record
        store.saveOperation(final)
        return SaveResult(state, message, final)
    }

    // Branches follow the declaration order of ErrorCode.
    private fun handleFailure(record: PendingOperation, error: TasksException): SaveResult =
        when (error.kind.ordinal) {
            // The record stays PENDING with state NEEDS_AUTH, so a later save sends it again
            // without a marker lookup.
            0 -> complete(
                record, TaskStatus.PENDING, SaveState.NEEDS_AUTH,
                error.message.orEmpty()
            )

            // FAILED is not in the SENDING/UNKNOWN check, so a later save skips the lookup; status
            // is FAILED here.
            3 -> complete(
                record, TaskStatus.FAILED, SaveState.FAILED,
                "The chosen Google Tasks list no longer exists. Pick another list and save again."
            )

            // A retryable error marks the record UNKNOWN, so the next save searches for the marker
            // before creating again. A non-retryable one puts it back to PENDING.
            5, 6, 7, 8, 10 -> if (error.retryable) complete(
                record, TaskStatus.UNKNOWN, SaveState.UNKNOWN,
                errorMessage(error, mayHaveSaved = true)
            )
            else complete(
                record, TaskStatus.PENDING, SaveState.PENDING,
                errorMessage(error, mayHaveSaved = false)
            )

            else -> complete(
                record, TaskStatus.FAILED, SaveState.FAILED,
                error.message.orEmpty()
            )
        }

    // Branches follow the declaration order of ErrorCode.
    private fun handleLookupFailure(
        record: PendingOperation, error: TasksException
    ): SaveResult = when (error.kind.ordinal) {
        // Status stays UNKNOWN, so the next attempt still looks the task up before any create.
        0 -> complete(
            record, TaskStatus.UNKNOWN, SaveState.NEEDS_AUTH,
            error.message.orEmpty()
        )

        // The status stays UNKNOWN, keeping the lookup for next time, while the result reports
        // FAILED.
        1, 2, 4, 9 -> complete(
            record, TaskStatus.UNKNOWN, SaveState.FAILED,
            error.message.orEmpty()
        )

        // Same fixed message as the create path; the record becomes FAILED.
        3 -> complete(
            record, TaskStatus.FAILED, SaveState.FAILED,
            "The chosen Google Tasks list no longer exists. Pick another list and save again."
        )

        else -> complete(
            record, TaskStatus.UNKNOWN, SaveState.UNKNOWN,
            ("Could not check whether Google Tasks already has it (" + error.message
                    + ") Retry later; it will not be added twice.")
        )
    }

    // One lock per operation id, so the same operation is never sent twice at once.
    fun save(operation: PendingOperation): SaveResult {
        val id = operation.opId
        // Kotlin's getOrPut on a ConcurrentMap only inserts when the key is absent, so concurrent
        // callers with the same id end up holding one lock object.
        val lock = locks.getOrPut(id) { Any() }
        return synchronized(lock) { saveNow(operation) }
    }

    private fun saveNow(operation: PendingOperation): SaveResult {
        // The stored copy wins over the argument, so a status left by an earlier attempt is
        // honoured. The argument is used only when nothing is stored.
        val record = store.findOperation(operation.opId) ?: operation
        // A finished record returns its success message again without calling the API or writing
        // to the store.
        if (record.status == TaskStatus.DONE) {
            return SaveResult(
                SaveState.DONE, buildSuccessMessage(
                    record
                ), record
            )
        }
        if (record.status == TaskStatus.CANCELLED) {
            return SaveResult(SaveState.CANCELLED, "Google Task was cancelled.", record)
        }
        // validate returns a message only for an invalid draft; that marks the record FAILED and
        // stores it.
        val message = GoogleTasksHelper.validate(record.draft)
        if (message != null) return complete(record, TaskStatus.FAILED, SaveState.FAILED, message)
        // These statuses mean an earlier createTask may have reached Google, so the task is looked
        // up first.
        if (record.status == TaskStatus.SENDING || record.status == TaskStatus.UNKNOWN) {
            try {
                // Built from the op id, e.g. opId "42" gives "[OQC-GT:42]". The search is bounded
                // by formatUpdatedMin of the record's creation time.
                val marker = "[OQC-GT:" + record.opId + "]"
                val existing = client.findTaskByMarker(
                    record.draft.listId, marker, GoogleTasksHelper.formatUpdatedMin(record.created)
                )
                // A match counts as saved: its id and link are stored and nothing new is created.
                if (existing != null) return onSaved(
                    record, existing
                )
            } catch (error: TasksException) {
                return handleLookupFailure(record, error)
            }
        }
        val payload = GoogleTasksHelper.buildTaskBody(
            record.draft, record.opId, record.sourceLabel, record.url
        )
        // SENDING is stored before the network call, so if createTask never returns, the next save
        // sees SENDING and searches before creating.
        record.status = TaskStatus.SENDING
        record.attempts++
        record.lastAttempt = clock()
        // Clears the previous failure text while this attempt runs.
        record.error = ""
        store.saveOperation(record)
        try {
            // Only TasksException is handled; any other exception leaves the stored record as
            // SENDING.
            return onSaved(
                record, client.createTask(record.draft.listId, payload)
            )
        } catch (error: TasksException) {
            return handleFailure(record, error)
        }
    }
    // What TaskSyncContinuation's undo uses: the API client, the stored records and complete.
    val api: GoogleTasksClient get() = client
    val records: JobStore get() = store
    /**
     * Public pass-through to complete, with the same storing and notes clearing on DONE.
     */
    fun finish(record: PendingOperation, status: TaskStatus, state: SaveState, message: String): SaveResult =
        complete(record, status, state, message)
}

/*
 * Extension functions on GoogleTasksPanel that do their work on the IO dispatcher and share state
 * through the panel's settings and its entry's client and store. syncTaskLists fetches the remote
 * task lists, caches them, repairs the selected list id and returns the lists paired with an error
 * message, or with null on success. loadState and refreshState both reload the settings.
 * undoLastTask deletes the remote copy of the task in settings.lastTaskId and stores the outcome
 * back into settings.
 */
package app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.tasks2.ErrorCode
import app.tasks2.SaveResult
import app.tasks2.SaveState
import app.tasks2.TaskSaver
import app.tasks2.TaskStatus
import app.tasks2.TasksException
import app.tasks2.code

// Loads the task lists; when the selected list no longer exists, the selection falls back to "@default".
internal suspend fun GoogleTasksPanel.syncTaskLists() = withContext(Dispatchers.IO) {
    val entry = settings.entry
    val client = entry.client
    val store = entry.store
    try {
        // On success the pair is (fresh lists, null); both failure branches below return the
        // cached lists instead, so callers always get a list to show.
        val lists = client.value.api.listTaskLists()
        store.saveTaskLists(lists)
        // The id is rewritten only when it is not already "@default", so if "@default" is also
        // absent nothing is written; the change goes to both the in-memory setting and the
        // "list_id" preference.
        if (lists.none { it.id == settings.taskListId }) {
            if (settings.taskListId != "@default") {
                settings.taskListId = "@default"
                store.prefs.edit().putString("list_id", "@default").apply()
            }
        }
        store.setSignedIn(true)
        lists to null
    } catch (failure: TasksException) {
        // Only AUTH_REQUIRED clears the signed-in flag; other error codes keep it and still pass
        // the exception message through, which may be null.
        if (failure.code == ErrorCode.AUTH_REQUIRED) store.setSignedIn(false)
        store.cachedTaskLists() to failure.message
    } catch (_: Exception) {
        // Any other exception keeps the signed-in flag unchanged and reports a fixed message.
        store.cachedTaskLists() to "Could not load your Google Tasks lists."
    }
}

internal suspend fun GoogleTasksPanel.loadState() = withContext(Dispatchers.IO) { settings.load() }

/**
 * Does the same work as loadState.
 */
internal suspend fun GoogleTasksPanel.refreshState() = withContext(Dispatchers.IO) { settings.load() }

// Deletes the remote task of the last saved entry again; only a finished save can be undone.
internal suspend fun GoogleTasksPanel.undoLastTask() = withContext(Dispatchers.IO) {
    val taskId = settings.lastTaskId
    // Stays null when there is no lastTaskId or no stored record for it, and settings are then
    // left untouched.
    var result: SaveResult? = null
    if (taskId != null) {
        val saver = settings.entry.client.value
        // One lock per task id, shared with the saving side.
        val lock = TaskSaver.locks.getOrPut(taskId) { Any() }
        // The lookup, remote delete and status change run as one step for anything synchronizing
        // on the same entry in TaskSaver.locks.
        val outcome = synchronized(lock) {
            val record = saver.records.find(taskId)
            if (record == null) {
                null
            } else if (record.status == TaskStatus.DONE && record.remoteId.isNotEmpty()) {
                try {
                    saver.api.deleteTask(record.request.listId, record.remoteId)
                    saver.finish(record, TaskStatus.CANCELLED, SaveState.CANCELLED, "Google Task removed.")
                } catch (failure: TasksException) {
                    // A failed delete leaves the record as it was; AUTH_REQUIRED maps to
                    // NEEDS_AUTH, every other code to FAILED, and a null message becomes "".
                    SaveResult(
                        if (failure.code == ErrorCode.AUTH_REQUIRED) SaveState.NEEDS_AUTH else SaveState.FAILED,
                        failure.message ?: "",
                        record,
                    )
                }
            } else {
                SaveResult(SaveState.FAILED, "Nothing to undo.", record)
            }
        }
        if (outcome != null) {
            settings.lastResult = outcome
            // lastTaskId is cleared only after a successful cancel, so a failed undo can be
            // retried on the same task.
            if (outcome.state == SaveState.CANCELLED) settings.lastTaskId = null
            result = outcome
        }
    }
    result
}

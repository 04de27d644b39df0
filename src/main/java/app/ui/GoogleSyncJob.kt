package app.ui

import app.activity3.RecordReference
import app.activity3.SyncErrorKind
import app.capture.model.OdooClient
import app.tasks2.GoogleErrorKind
import app.tasks2.TaskListSnapshot
import app.tasks2.TasksProblem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MeetingSyncCheckJob(private val holder: TaskPanel) {
    suspend fun invokeSuspend() {
        val result = withContext(Dispatchers.IO) { runCatching { readOdooGoogleSync(holder.env.host.client) } }
        holder.odooSyncLoading = false
        // If the read fails, an UNKNOWN status with an explanatory text replaces any earlier one.
        holder.odooSync = result.getOrElse {
            RecordReference(SyncErrorKind.UNKNOWN,
                "Could not read whether Odoo syncs your meetings to Google. This changes nothing about your meetings.")
        }
        // Notify only after the loading flag and the result are both set.
        holder.env.poller?.run()
    }
}

internal class GoogleSyncJob(private val holder: TaskPanel) {
    suspend fun invokeSuspend() {
        val result = withContext(Dispatchers.IO) { runCatching { holder.taskService().load() } }
        holder.loading = false
        result.onSuccess { holder.account = it }
        val exception = result.exceptionOrNull()
        // On failure, an empty snapshot that carries the error replaces the task list, so old
        // tasks are not shown as if they were current.
        if (exception != null) {
            val msg = exception.message ?: "Google Tasks failed."
            holder.account = TaskListSnapshot(emptyList(), "", emptyList(), emptyList(),
                error = TasksProblem(GoogleErrorKind.OTHER, msg))
        }
        holder.env.poller?.run()
    }
}

/**
 * Reads from Odoo whether its own Google Calendar sync runs for the signed-in user: the user has
 * a Google token and has not stopped the sync. Throws when Odoo cannot tell (no Google Calendar
 * module, no access).
 */
internal fun readOdooGoogleSync(client: OdooClient): RecordReference {
    val user = client.read("res.users", listOf(client.userId), listOf("google_calendar_rtoken", "google_synchronization_stopped"))
        .optJSONObject(0) ?: error("Odoo returned no user.")
    val linked = (user.opt("google_calendar_rtoken") as? String)?.isNotBlank() == true
    return if (linked && !user.optBoolean("google_synchronization_stopped")) {
        RecordReference(SyncErrorKind.ACTIVE, "Odoo syncs your meetings to Google Calendar.")
    } else {
        RecordReference(SyncErrorKind.INACTIVE, "Odoo does not sync your meetings to Google Calendar.")
    }
}

/** [readOdooGoogleSync] on IO; when Odoo cannot tell, an UNKNOWN state that says so. */
internal suspend fun readOdooSyncState(client: OdooClient): RecordReference =
    withContext(Dispatchers.IO) { runCatching { readOdooGoogleSync(client) } }.getOrElse {
        RecordReference(SyncErrorKind.UNKNOWN,
            "Could not read whether Odoo syncs your meetings to Google. This changes nothing about your meetings.")
    }

package app.ui

import app.calendar.MeetingSyncKind
import app.calendar.MeetingSyncStatus
import app.tasks2.GoogleErrorKind
import app.tasks2.TaskListSnapshot
import app.tasks2.TasksProblem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MeetingSyncCheckJob(private val holder: GoogleSyncHolder) {
    suspend fun invokeSuspend() {
        val result = withContext(Dispatchers.IO) { holder.readMeetingSync() }
        holder.meetingsLoading = false
        // If the read fails, an UNKNOWN status with an explanatory text replaces any earlier one.
        holder.meetingSync = result.getOrElse {
            MeetingSyncStatus(MeetingSyncKind.UNKNOWN,
                "Could not read whether Odoo syncs your meetings to Google. This changes nothing about your meetings.")
        }
        // Notify only after the loading flag and the result are both set.
        holder.owner.refreshListener?.run()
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

package app.tasks2

import org.json.JSONObject

/** One queued task operation with its delivery state, stored by [opId]. */
data class PendingOperation(
    val opId: String,
    val draft: GoogleTaskDraft,
    val sourceLabel: String,
    val url: String?,
    val created: Long,
    var status: TaskStatus = TaskStatus.PENDING,
    var taskId: String = "",
    var link: String = "",
    var error: String = "",
    var attempts: Int = 0,
    var lastAttempt: Long = 0L
) {
    /**
     * The short keys are the stored format, so renaming one changes what is written to the file. A
     * missing due date or url is stored as JSON null, and a due date as an ISO date such as
     * 2024-03-09.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("op", opId)
            .put("title", draft.title)
            .put("notes", draft.notes)
            .put("due", draft.due?.toString() ?: JSONObject.NULL)
            .put("list", draft.listId)
            .put("src", sourceLabel)
            .put("url", url ?: JSONObject.NULL)
            .put("created", created)
            .put("st", status.name)
            .put("tid", taskId)
            .put("link", link)
            .put("err", error)
            .put("n", attempts)
            .put("last", lastAttempt)
    /** The draft as the request sent to Google, and the id Google gave it (TaskSyncContinuation). */
    val request: GoogleTaskDraft get() = draft
    val remoteId: String get() = taskId
}

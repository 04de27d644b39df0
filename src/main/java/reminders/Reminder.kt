package reminders

/**
 * One time reminder about a record: it rings at [atMs], or [snoozeMinutes] after [updatedAt] once
 * snoozed, and is done from [doneAt] on (0 while it waits).
 */
data class Reminder(
    val id: String,
    val summary: String,
    val who: String,
    val title: String,
    val label: String,
    val model: String,
    val recordId: Int,
    val atMs: Long,
    val createdAt: Long,
    val updatedAt: Long,
    val snoozeMinutes: Int = 0,
    val doneAt: Long = 0,
) {
    fun isDone(): Boolean = doneAt > 0

    /** When it rings next. */
    fun ringAt(): Long = if (snoozeMinutes > 0) updatedAt + snoozeMinutes * 60_000L else atMs
}

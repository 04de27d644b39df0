package app.tasks2

import java.time.LocalDate

/** The pieces a task is written from, including the list it belongs to. */
data class GoogleTaskDraft(
    val title: String,
    val notes: String,
    val due: LocalDate?,
    val listId: String
)

package app.rules

import java.time.LocalDate

/** A follow-up date with a hint and a summary. */
data class FollowUp(
    val dueDate: LocalDate?,
    val ambiguous: Boolean,
    /** Human hint describing what was found. */
    val hint: String,
    /** Description of the recommended follow-up. */
    val summary: String,
    /** Another date that did not become [dueDate], if any. */
    val candidate: LocalDate?,
)

/*
 * Describes a planned follow-up activity and resolves its saved due date, falling back to
 * tomorrow.
 */
package app.capture.model

import java.time.LocalDate
import outbox.DraftUtils

data class FollowUp(
    val summary: String,
    val dueDate: String,
    val activityType: IdNameRecord?,
    val assignee: IdNameRecord?,
    val note: String,
) {
    /** Due date string, or tomorrow if the saved value is absent/unparseable. */
    fun resolveDueDate(): String {
        // Kept, trimmed, only if DraftUtils.parseDate accepts it; otherwise tomorrow is formatted
        // with DraftUtils.DATE_FORMAT.
        val d = dueDate.trim().let { if (DraftUtils.parseDate(it) != null) it else null }
        return d ?: LocalDate.now().plusDays(1).format(DraftUtils.DATE_FORMAT)
    }

    /**
     * Presets are label, summary text and an integer, e.g. 7 for the weekly one.
     */
    companion object {
        /** Quick follow-up suggestions. */
        val PRESETS: List<Triple<String, String, Int>> = listOf(
            Triple("Call tomorrow", "Call", 1),
            Triple("Send quotation", "Send quotation", 2),
            Triple("Site visit", "Site visit", 3),
            Triple("Follow up next week", "Follow up", 7),
        )
    }

    /** The assignee and note under the names ActivityService reads. */
    val user: IdNameRecord? get() = assignee
    val text: String get() = note

    /** [dueDate] as the save review shows it. */
    val due: String get() = dueDate
}
